/*
 * Reads the cached ticket-mask result for a room; null means none is stored.
 */
package com.zb.live.sdk.feed

/** Hoisted lambda in [LiveFeedController.attach]. */
class ResolvedTicketMaskLookup(private val controller: LiveFeedController) : (String) -> Boolean? {
    override fun invoke(roomId: String): Boolean? = controller.resolvedTicketMasks[roomId]
}
