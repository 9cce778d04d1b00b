/*
 * Clears the loading-more flag only if the given generation and context are still current.
 */
package com.zb.live.sdk.feed

internal suspend fun LiveFeedController.clearLoadingIfCurrent(
    generation: Int,
    context: FeedNavContext,
) {
    if (isCurrentDataSource(generation, context)) {
        loadingMore = false
    }
}
