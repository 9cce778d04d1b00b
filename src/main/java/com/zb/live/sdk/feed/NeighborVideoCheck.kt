/*
 * Checks whether the player has neighbour video for a room on that room's pager texture, returning
 * false without a texture.
 */
package com.zb.live.sdk.feed

/** Hoisted lambda in [LiveFeedController.attach]. */
class NeighborVideoCheck(private val controller: LiveFeedController) : (String) -> Boolean {
    override fun invoke(roomId: String): Boolean {
        val view = controller.pager.textureForRoom(roomId)
        return view != null && controller.player.hasNeighborVideoOn(roomId, view)
    }
}
