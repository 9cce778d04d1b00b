/*
 * On a kick, moves the feed one room forward and traces the move; a null target is traced as
 * staying on the last room.
 */
package com.zb.live.sdk.container

import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.LiveFeedRoom

/** 踢人时跳到下一直播间，池末则保持当前直播间 */
internal suspend fun LiveRoomCoordinator.skipRoomAfterKick(
    closedRoom: LiveFeedRoom,
    errCode: Int,
) {
    val target = feed.moveByDelta(1)
    FeedAcceptTrace.roomClosedFlow(
        if (target != null) "kick_skip_next" else "kick_stay_last",
        closedRoom.roomId,
        errCode,
        extra = "next=${target?.roomId.orEmpty()}",
    )
}
