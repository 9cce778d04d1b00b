/*
 * Stops playback for an errored room, marks it closed only on code 6002, and leaves the list on it
 * with swiping re-enabled.
 */
package com.zb.live.sdk.container

import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.LiveFeedRoom

/** 停止拉流，必要时标记直播间已关闭，并让列表定位到该直播间 */
internal suspend fun LiveRoomCoordinator.closeRoomAfterError(
    closedRoom: LiveFeedRoom,
    errCode: Int,
) {
    FeedAcceptTrace.roomClosedFlow("rtc_stop", closedRoom.roomId, errCode)
    player.cancelPreload()
    player.stop()
    if (errCode == 6002) {
        feed.markRoomClosed(closedRoom.roomId)
    }
    val curId = feed.currentRoomOrNull()?.roomId
    // Snap only when another room is current, or when no room is current, since a null id also
    // differs.
    if (curId != closedRoom.roomId) {
        feed.snapToRoom(closedRoom.roomId)
    }
    feed.setRoomSwipeEnabled(true)
}
