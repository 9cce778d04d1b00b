/*
 * Reloads the recommend feed from page one with an empty pool token, after a login attempt. It
 * then hands either the page or the failure to the main thread, where stale generations are
 * ignored.
 */
package com.zb.live.sdk.feed

import app.bridge.SdkRuntime
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.LiveLog

private suspend fun LiveFeedController.runRecommendRefresh(
    initial: Boolean,
    generation: Int
) {
    // Awaited for its side effect only; the value and any failure are ignored.
    runCatching { SdkRuntime.auth.login(null) }
    val recommendPage = try {
        LiveFeedRepository.fetchRecommend(
            page = 1,
            pageSize = LiveFeedController.RECOMMEND_PAGE_SIZE,
            poolToken = ""
        )
    } catch (error: Throwable) {
        // Rethrown so cancellation propagates, while any other error keeps the current feed and is
        // reported.
        if (error is CancellationException) throw error
        LiveLog.warn("LiveFeed", "recommend refresh failed initial=$initial; keep current feed", error)
        withContext(Dispatchers.Main) {
            handleRecommendRefreshFailure(generation, initial)
        }
        return
    }

    withContext(Dispatchers.Main) {
        applyRecommendPage(generation, initial, recommendPage)
    }
}
