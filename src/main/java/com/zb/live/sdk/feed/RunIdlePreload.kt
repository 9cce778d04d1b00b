/*
 * Coroutine body for an idle preload: it waits delayMs, checks the policy against drag state,
 * index and generation, then hands the targets to runIdlePreloadTargets on the main thread.
 */
package com.zb.live.sdk.feed

import com.zb.live.sdk.feed.FeedIdlePreloadPolicy.shouldRunIdlePreload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * [scheduleIdlePreload] 协程主体。
 */
internal suspend fun LiveFeedController.runIdlePreload(
    delayMs: Long,
    index: Int,
    gen: Int,
    targets: List<Triple<LiveFeedRoom, Int, String>>,
) {
    // A zero or negative delay skips suspension, but the policy check still runs.
    if (delayMs > 0) delay(delayMs)
    if (!shouldRunIdlePreload(
            pagerDragging,
            index,
            currentIndex,
            gen == preloadGeneration,
        )
    ) {
        return
    }
    withContext(Dispatchers.Main) { runIdlePreloadTargets(index, gen, targets) }
}
