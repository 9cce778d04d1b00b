/*
 * Caches a room's ticket-mask result, overwriting any earlier value, then refreshes the pager's
 * cover state to show it.
 */
package com.zb.live.sdk.feed

/** Hoisted lambda in [LiveFeedController.attach]. */
class TicketMaskStore(private val controller: LiveFeedController) : (String, Boolean) -> Unit {
    override fun invoke(roomId: String, enabled: Boolean) {
        controller.resolvedTicketMasks[roomId] = enabled
        controller.pager.refreshCoverState()
    }
}
