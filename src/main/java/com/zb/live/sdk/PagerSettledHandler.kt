/*
 * Adapter that forwards a settled pager room to the coordinator and ignores the index argument.
 */
package com.zb.live.sdk

import com.zb.live.sdk.container.LiveRoomCoordinator
import com.zb.live.sdk.feed.LiveFeedRoom

internal class PagerSettledHandler(private val coord: LiveRoomCoordinator) : (LiveFeedRoom, Int) -> Unit {
  override fun invoke(room: LiveFeedRoom, index: Int) = coord.onPagerSettled(room)
}
