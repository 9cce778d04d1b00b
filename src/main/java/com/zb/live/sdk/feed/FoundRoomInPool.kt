/*
 * Commits a lookup page if its request is still current, then returns the matching room after
 * aligning the purchased-room target, or null if the room is not found.
 */
package com.zb.live.sdk.feed

private suspend fun LiveFeedController.foundRoomInPool(
    request: LiveFeedController.PurchasedRoomLookupRequest,
    page: RecommendPage?,
    roomId: String,
    entryContext: FeedNavContext,
): LiveFeedRoom? {
    if (!isCurrentDataSource(request.generation, request.context)) return null
    // The flag is cleared before the null-page check, so a failed fetch still ends the loading
    // state.
    loadingMore = false

    val fetched = page ?: return null
    if (request.context == FeedNavContext.RECOMMEND) {
        poolToken = fetched.poolToken
    }
    poolPage = fetched.page
    hasMore = fetched.hasMore
    if (fetched.rooms.isNotEmpty()) {
        appendRooms(fetched.rooms)
    }
    val idx = rooms.indexOfFirst { it.roomId == roomId }
    if (idx < 0) return null
    alignPurchasedRoomTarget(idx, entryContext)
    return rooms[idx]
}
