/*
 * Applies a fetched page to the controller state, but only while its generation and context are
 * still current, so a late response is dropped.
 */
package com.zb.live.sdk.feed

internal suspend fun LiveFeedController.commitLoadedPage(
    generation: Int,
    context: FeedNavContext,
    pageToCommit: RecommendPage,
) {
    if (!isCurrentDataSource(generation, context)) return
    loadingMore = false
    // Only the recommend feed stores its pool token; other sources leave it unchanged.
    if (context == FeedNavContext.RECOMMEND) {
        poolToken = pageToCommit.poolToken
    }
    poolPage = pageToCommit.page
    hasMore = pageToCommit.hasMore
    if (pageToCommit.rooms.isNotEmpty()) {
        appendRooms(pageToCommit.rooms)
    }
}
