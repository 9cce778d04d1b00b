/*
 * Same stale check, but it reads the generation and context from a lookup request.
 */
package com.zb.live.sdk.feed

private suspend fun LiveFeedController.clearLoadingMore(
    request: LiveFeedController.PurchasedRoomLookupRequest,
) {
    if (isCurrentDataSource(request.generation, request.context)) {
        loadingMore = false
    }
}
