/*
 * Checks whether a room's feed stream is ready on the pager's slot 1 texture, returning false when
 * that texture is null.
 */
package com.zb.live.sdk.feed

/** Hoisted lambda in [LiveFeedController.attach]. */
class FeedStreamReadyCheck(private val controller: LiveFeedController) : (String) -> Boolean {
    override fun invoke(roomId: String): Boolean {
        val view = controller.pager.slotTexture(1)
        return view != null && controller.player.isFeedStreamReadyOn(roomId, view)
    }
}
