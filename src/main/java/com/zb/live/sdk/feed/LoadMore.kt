/*
 * Fetches the next page for the given feed source and commits the filtered page on the main
 * thread. Pages whose rooms are already known are skipped until the policy says to stop. Each loop
 * pass first checks the generation, so a switch of source ends the load silently. A failed fetch
 * clears the loading state instead of committing.
 */
package com.zb.live.sdk.feed

import app.bridge.SdkRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.LiveLog

internal suspend fun LiveFeedController.loadMore(
    nextPage: Int,
    poolToken: String,
    generation: Int,
    dataSource: FeedNavContext,
    knownRoomIds: MutableSet<String>
) {
    // Awaited for its side effect only; the value and any failure are ignored.
    runCatching { SdkRuntime.auth.login(null) }
    var page = nextPage
    var token = poolToken
    var result: RecommendPage? = null
    var attempt = 0

    while (result == null) {
        if (!isCurrentDataSource(generation, dataSource)) return

        val response = runCatching {
            when (dataSource) {
                FeedNavContext.RECOMMEND -> LiveFeedRepository.fetchRecommend(page, LiveFeedController.RECOMMEND_PAGE_SIZE, token)
                FeedNavContext.DISCOVER_FEED -> LiveFeedRepository.fetchDiscoverFeed(page, LiveFeedController.DISCOVER_PAGE_SIZE)
                FeedNavContext.FOLLOW_RECOMMEND -> LiveFeedRepository.fetchFollowRecommend(page, LiveFeedController.FOLLOW_REC_PAGE_SIZE)
                FeedNavContext.FOLLOWING -> LiveFeedRepository.fetchFollowing(page, 20)
                else -> return
            }
        }

        // Cancellation is rethrown so coroutine cancellation still propagates, while any other
        // error ends the load.
        val fetched = response.getOrElse { error ->
            if (error is CancellationException) throw error
            withContext(Dispatchers.Main) { clearLoadingIfCurrent(generation, dataSource) }
            LiveLog.warn("LiveFeed", "loadMore failed context=$dataSource page=$page", null)
            return
        }
        val filtered = LoadMorePagePolicy.freshRooms(knownRoomIds, fetched.rooms)
        attempt += 1
        // If the policy asks to continue, the next request uses the returned page plus one and the
        // returned token. For example, a fetched page 3 leads to a request for page 4.
        if (LoadMorePagePolicy.shouldContinue(filtered.size, fetched.hasMore, attempt)) {
            page = fetched.page + 1
            token = fetched.poolToken
            continue
        }
        result = fetched.copy(rooms = filtered)
    }

    withContext(Dispatchers.Main) {
        commitLoadedPage(generation, dataSource, requireNotNull(result))
    }
}
