/*
 * Handles a room's first audio frame by logging a trace and updating covers, then refreshing the
 * pager's cover state, but only for the room the controller currently shows.
 */
package com.zb.live.sdk.feed

import app.bridge.SdkRuntime

class AudioFirstFrameCallback(private val controller: LiveFeedController) : (String, Int) -> Unit {
    override fun invoke(roomId: String, slot: Int) {
        val current = controller.currentRoomOrNull()
        // A null current room also fails this comparison, so audio for any other room does
        // nothing.
        if (current?.roomId != roomId) return
        FeedAcceptTrace.videoAudit(
            phase = "ex_first_audio",
            index = controller.currentIndex,
            targetRoom = roomId,
            primaryRtc = SdkRuntime.rtc.currentRoomId.orEmpty(),
            primaryVideo = controller.player.isStreamReadyFor(roomId),
            targetVideo = controller.player.isFeedStreamReady(roomId),
            extra = "audio_before_or_with_video",
        )
        controller.updateCoversForRoom(roomId)
        controller.pager.refreshCoverState()
    }
}
