/*
 * Returns the stored load-more job only while it is still active.
 */
package com.zb.live.sdk.feed

import kotlinx.coroutines.Job

private suspend fun LiveFeedController.inFlightLoadMoreJob(): Job? {
    val job = loadMoreJob
    return if (job != null && job.isActive) job else null
}
