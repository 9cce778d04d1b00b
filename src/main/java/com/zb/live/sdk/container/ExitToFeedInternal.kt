/*
 * Returns the coordinator from room mode to the feed. It marks a closed room, drops room
 * capabilities, clears session and error state, then stops playback or resumes a preview. Playback
 * is kept only when the caller asks for it and the feed is already in the RECOMMEND context.
 */
package com.zb.live.sdk.container

import app.bridge.SdkRuntime
import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.FeedNavContext
import app.logging.LiveLog

internal fun LiveRoomCoordinator.exitToFeedInternal(roomClosed: Boolean, keepPlayback: Boolean) {
    if (roomClosed) {
        // Prefers the last entered room and falls back to the feed's current room; a blank id
        // skips marking.
        val closedRoomId = lastRoom?.roomId ?: feed.currentRoomOrNull()?.roomId.orEmpty()
        if (closedRoomId.isNotBlank()) {
            feed.markRoomClosed(closedRoomId)
        }
    }
    // 不在推荐页时退出需要恢复推荐导航，且不保留播放
    val restoreRecommend = feed.navContext() != FeedNavContext.RECOMMEND
    // Example: keepPlayback true outside RECOMMEND gives effectiveKeep false, so the player stops.
    val effectiveKeep = keepPlayback && !restoreRecommend
    val traceRoomId = lastRoom?.roomId ?: feed.currentRoomOrNull()?.roomId.orEmpty()
    FeedAcceptTrace.exitToFeed(traceRoomId, effectiveKeep)
    leaveRoomCapabilitiesOnly()
    mode = LiveContainerMode.FEED
    feed.clearEntitlementLoading()
    overlay = LiveOverlayState.FEED_PREVIEW
    session = null
    lastError = null
    lastRtcUpgradedInPlace = false
    SdkRuntime.rtc.setInFeed(true)
    if (restoreRecommend) {
        player.stop()
        feed.restoreRecommendNav(false)
        SdkRuntime.rtc.setInFeed(true)
    } else if (!effectiveKeep) {
        player.stop()
        SdkRuntime.rtc.setInFeed(true)
    } else {
        val room = lastRoom ?: feed.currentRoomOrNull()
        // With no room known, nothing plays in this branch.
        if (room != null) {
            player.playPreview(room, feed.centerSlotTexture())
            SdkRuntime.rtc.setInFeed(true)
        }
    }
    feed.auditVideo(
        "exit_to_feed",
        feed.currentRoomOrNull()?.roomId.orEmpty(),
        extra = buildString {
            append("keepPlayback=").append(keepPlayback)
            append(" effectiveKeep=").append(effectiveKeep)
            append(" restoreRecommend=").append(restoreRecommend)
        },
    )
    onKeepCovers?.invoke(false)
    feed.setRoomSwipeEnabled(true)
    emitSnapshot()
    onReturnToFeedPage?.invoke()
    LiveLog.info("LiveRoomCoord", "exitToFeed keepPlayback=$keepPlayback")
}
