/*
 * On a secondary stream's first frame, traces it with the current index and then notifies the
 * controller.
 */
package com.zb.live.sdk.feed

class SecondaryFirstFrameCallback(private val controller: LiveFeedController) : (String, Int) -> Unit {
    override fun invoke(roomId: String, slot: Int) {
        FeedAcceptTrace.dualFirstFrame(roomId, controller.currentIndex)
        controller.onFeedSecondaryFirstFrame(roomId)
    }
}
