package com.zb.live.sdk.feed

import java.util.concurrent.CancellationException

// Failures other than cancellation yield no page.
private suspend fun fetchRoomLookupPage(
    request: LiveFeedController.PurchasedRoomLookupRequest,
): RecommendPage? = try {
    // Only these four contexts fetch; any other yields null.
    when (request.context) {
        FeedNavContext.RECOMMEND ->
            LiveFeedRepository.fetchRecommend(request.page, 15, request.poolToken)
        FeedNavContext.DISCOVER_FEED ->
            LiveFeedRepository.fetchDiscoverFeed(request.page, 20)
        FeedNavContext.FOLLOW_RECOMMEND ->
            LiveFeedRepository.fetchFollowRecommend(request.page, 20)
        FeedNavContext.FOLLOWING ->
            LiveFeedRepository.fetchFollowing(request.page, 20)
        else -> null
    }
} catch (e: CancellationException) {
    // Rethrown so cancelling the caller is not mistaken for a failed fetch.
    throw e
} catch (t: Throwable) {
    null
}
