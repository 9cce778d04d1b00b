/*
 * Warms the cover image cache for a list of URLs, then logs the count and index.
 */
package com.zb.live.sdk.feed

import app.logging.LiveLog

object FeedCoverPrefetcher {
    suspend fun prefetch(urls: List<String>, index: Int) {
        CoverImageCache.prefetch(urls)
        LiveLog.info("LiveFeed", "prefetch covers around index=$index count=${urls.size}")
    }
}
