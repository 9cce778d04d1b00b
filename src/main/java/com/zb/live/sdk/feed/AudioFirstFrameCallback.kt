package com.zb.live.sdk.feed

import app.bridge.SdkRuntime

class AudioFirstFrameCallback(private val controller: LiveFeedController) : (String, Int) -> Unit {
    override fun invoke(roomId: String, slot: Int) {
        val current = controller.currentRoomOrNull()
        // Audio first frames from any room other than the current one are ignored.
        if (current?.roomId != roomId) return
        FeedAcceptTrace.videoAudit(
            action = "ex_first_audio",
            index = controller.currentIndex,
            roomId = roomId,
            liveId = SdkRuntime.rtc.liveId.orEmpty(),
            streamReady = controller.player.isStreamReadyFor(roomId),
            dualStreamReady = controller.player.isFeedStreamReady(roomId),
            note = "audio_before_or_with_video",
        )
        // Covers for this room are updated before the pager refreshes its cover state.
        controller.updateCoversForRoom(roomId)
        controller.pager.refreshCoverState()
    }
}
