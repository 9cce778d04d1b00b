/*
 * Upgrades a room's playback with an entered session, first settling the player's dual channel
 * when RTC runs on this room but the runtime points elsewhere, then passing an in-place RTC
 * upgrade decision to the player as autoplay.
 */
package com.zb.live.sdk.container

import app.bridge.SdkRuntime
import com.zb.live.sdk.feed.LiveFeedRoom

@JvmName("upgradeRoomPlayback")
internal suspend fun LiveRoomCoordinator.upgradeRoomPlayback(
    room: LiveFeedRoom,
    allowInPlaceRtc: Boolean,
    session: LiveEnterSession,
): Boolean {
    // RTC is active on this room while the runtime points at another one.
    if (SdkRuntime.rtc.currentRoomId != room.roomId && player.isRtcActiveOn(room)) {
        player.settleDualChannel(room)
    }
    // The runtime and player state are read only after any settling above, so the autoplay
    // decision reflects that result.
    val autoplay = shouldAllowInPlaceRtcUpgrade(
        allowInPlaceRtc,
        room.roomId,
        SdkRuntime.rtc.currentRoomId,
        SdkRuntime.rtc.engineReady,
        player.isRtcActiveOn(room),
        feed.isPrimaryAligned(room),
    )
    return player.upgradeToRoom(session, autoplay)
}
