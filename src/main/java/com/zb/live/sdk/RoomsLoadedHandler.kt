/*
 * Sends a loaded page of feed rooms to the web bridge as live_feed_rooms_loaded after tracing it.
 * It also stores the same event name and payload on the fragment.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedRoom
import com.zb.live.sdk.feed.toBridgeMap

internal class RoomsLoadedHandler(
  private val feed: LiveFeedController,
  private val fragment: LiveContainerFragment,
) : (List<LiveFeedRoom>, Boolean, Int) -> Unit {
  override fun invoke(rooms: List<LiveFeedRoom>, hasMore: Boolean, page: Int) {
    FeedAcceptTrace.h5("rooms_loaded", "count=${rooms.size} page=$page hasMore=$hasMore")
    val data = mapOf("rooms" to rooms.map { it.toBridgeMap() }, "hasMore" to hasMore, "page" to page, "feedNavContext" to feed.navContext().bridgeName())
    // Each call overwrites the previously stored pair, so only the latest load is kept.
    fragment.latestRecommendLoadEvent = "live_feed_rooms_loaded" to data
    fragment.bridge.emitEvent("live_feed_rooms_loaded", data)
  }
}
