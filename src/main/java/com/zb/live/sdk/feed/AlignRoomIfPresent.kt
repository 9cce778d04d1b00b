/*
 * Looks up an already loaded room by id, aligns the purchased-room target to its index, and
 * returns it, or null when it is absent.
 */
package com.zb.live.sdk.feed

private suspend fun LiveFeedController.alignRoomIfPresent(
    roomId: String,
    entryContext: FeedNavContext,
): LiveFeedRoom? {
    val idx = rooms.indexOfFirst { it.roomId == roomId }
    if (idx < 0) return null
    alignPurchasedRoomTarget(idx, entryContext)
    return rooms[idx]
}
