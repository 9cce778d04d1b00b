/*
 * Claims the loading flag and builds a next-page request stamped with the current generation, or
 * returns null when the source can't page, has no more pages or is already loading.
 */
package com.zb.live.sdk.feed

private fun LiveFeedController.nextPageRequest(): LiveFeedController.PurchasedRoomLookupRequest? {
    val context = navContext
    if (!context.supportsLoadMore || !hasMore || loadingMore) return null
    loadingMore = true
    return LiveFeedController.PurchasedRoomLookupRequest(
        context = context,
        generation = dataSourceGeneration.get(),
        page = poolPage + 1,
        poolToken = poolToken,
    )
}
