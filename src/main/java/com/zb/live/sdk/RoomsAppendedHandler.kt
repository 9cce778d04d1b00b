/*
 * Sends appended feed rooms to the web bridge as live_feed_rooms_appended, with total size, paging
 * flags and the feed's navigation context name, after tracing them.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedRoom
import com.zb.live.sdk.feed.toBridgeMap

internal class RoomsAppendedHandler(
  private val feed: LiveFeedController,
  private val fragment: LiveContainerFragment,
) : (List<LiveFeedRoom>, Int, Boolean, Int) -> Unit {
  override fun invoke(rooms: List<LiveFeedRoom>, totalSize: Int, hasMore: Boolean, page: Int) {
    // The context is read once, so the trace and the event carry the same value.
    val context = feed.navContext().bridgeName()
    FeedAcceptTrace.h5("rooms_appended", "ctx=$context count=${rooms.size} total=$totalSize page=$page")
    fragment.bridge.emitEvent("live_feed_rooms_appended", mapOf(
      "rooms" to rooms.map { it.toBridgeMap() },
      "totalSize" to totalSize, "hasMore" to hasMore, "page" to page,
      "feedNavContext" to context))
  }
}
