/*
 * Turns one access decision into media state: blocked is the inverse of finalAllowed, and the feed
 * flags, the video mask and the feed update all follow it.
 */
package com.zb.live.sdk.container

import app.bridge.SdkRuntime
import app.rtc.VideoMaskSource

/** 未满足进房条件时拦截直播间媒体，满足后放行。 */
internal suspend fun LiveRoomCoordinator.applyLiveAccessMediaGate(access: LiveAccessState, roomId: String) {
    val blocked = !access.finalAllowed
    feed.setGlobalLiveAccess(access.accessMode, access.entitled)
    SdkRuntime.rtc.runOnMain {
        SdkRuntime.rtc.setVideoMasked(VideoMaskSource.APP_ACCESS, blocked, roomId)
    }
    SdkRuntime.rtc.runFeedUpdate(roomId, blocked)
    feed.setRoomLiveAccess(roomId, access.finalAllowed)
}
