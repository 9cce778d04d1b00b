/*
 * Joins a room's Ex channel, or only rebinds the view when the room is already tracked. For a new
 * room it ensures the engine and records a FeedState under roomId. It then claims the canvas and
 * joins as an audience member subscribed to video but not audio.
 */
package app.rtc

import android.view.TextureView
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcConnection

/** Joins a neighbour room's channel on an Ex connection (video only) and binds it to view. */
class DualJoinTask(
    val controller: RtcController,
    val roomId: String,
    val view: TextureView,
    val appId: String,
    val uid: Int,
    val channel: String,
    val token: String,
    val hostUid: Int,
) : () -> Unit {
    override fun invoke() {
        val ex = controller.exChannels
        // A room already joining or joined only takes the new view.
        if (ex.rooms.containsKey(roomId)) {
            ex.rebindCanvas(roomId, view, false)
            return
        }
        RtcController.ensureEngine(controller, appId)
        // If ensureEngine leaves no engine, the task does nothing and no slot is recorded.
        val engine = controller.engine ?: return
        val connection = RtcConnection(channel, uid)
        val slot = FeedState(roomId, channel, connection, hostUid, uid)
        ex.engine = engine
        // The slot is registered before joinChannelEx, so the handler's rooms lookup already finds
        // it when callbacks arrive.
        ex.rooms[roomId] = slot
        ex.claimCanvas(engine, slot, view)
        val options = ChannelMediaOptions().apply {
            clientRoleType = Constants.CLIENT_ROLE_AUDIENCE
            autoSubscribeVideo = true
            autoSubscribeAudio = false
        }
        // Each join gets its own DualEventHandler bound to this slot.
        val code = engine.joinChannelEx(token, connection, options, DualEventHandler(ex, slot))
        controller.log("RTC_DUAL_JOIN room=$roomId ch=$channel code=$code")
        // A negative code passes the room to leaveRoom with reason join_failed; only a successful
        // call marks video as subscribed.
        if (code < 0) ex.leaveRoom(engine, roomId, "join_failed") else slot.videoSubscribed = true
    }
}
