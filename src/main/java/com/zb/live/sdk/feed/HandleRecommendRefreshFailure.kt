package com.zb.live.sdk.feed

/**
 * Ignored when stale; initial only decides whether the refresh indicator is cleared.
 */
internal fun LiveFeedController.handleRecommendRefreshFailure(generation: Int, initial: Boolean) {
    if (!isCurrentDataSource(generation, FeedNavContext.RECOMMEND)) return
    if (!initial) {
        refreshingRecommend = false
        onRefreshStateChanged?.invoke(false)
    }
    onRecommendLoadFailed?.invoke(null)
}
