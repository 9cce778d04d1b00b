/*
 * Wraps a room entry request as a no-argument lambda. A blank room id enters the current feed
 * room. Any other id makes the coordinator enter that room with the navigation context, room list,
 * paging flags and initial index. Either way, the callback gets code 0, "accepted" and the room id
 * as soon as the coordinator call returns.
 */
package app.bridge

import app.live.fallback.BridgeCallback
import com.zb.live.sdk.container.LiveRoomCoordinator
import com.zb.live.sdk.feed.FeedNavContext
import com.zb.live.sdk.feed.LiveFeedRoom
import org.json.JSONObject

class EnterRoomLambda(
    private val roomId: String,
    private val coordinator: LiveRoomCoordinator,
    private val navContext: FeedNavContext,
    private val roomList: List<LiveFeedRoom>?,
    private val page: Int,
    private val hasMore: Boolean,
    private val sessionOnly: Boolean,
    private val initialIndex: Int,
    private val callback: BridgeCallback
) : () -> Unit {

    private fun invokeBody() {
        if (roomId.isBlank()) {
            coordinator.enterCurrentFeedRoom()
        } else {
            coordinator.enterRoomById(
                roomId,
                navContext,
                roomList,
                page,
                hasMore,
                sessionOnly,
                initialIndex
            )
        }
        callback(0, "accepted", JSONObject().put("roomId", roomId))
    }

    override fun invoke() = invokeBody()
}
