/*
 * Applies a first recommend page on the main thread. It drops stale results, clears the refresh
 * indicator for non-initial refreshes and stores the paging state. It then either shows the rooms
 * and settles on a target room, or stops playback when the page is empty.
 */
package com.zb.live.sdk.feed

import app.logging.LiveLog

internal fun LiveFeedController.applyRecommendPage(
    generation: Int,
    initial: Boolean,
    recommendPage: RecommendPage
) {
    // A generation or data source mismatch means this response is stale, so nothing changes, not
    // even the refresh flag.
    if (!isCurrentDataSource(generation, FeedNavContext.RECOMMEND)) return
    if (!initial) {
        refreshingRecommend = false
        onRefreshStateChanged?.invoke(false)
    }
    poolToken = recommendPage.poolToken
    poolPage = recommendPage.page
    hasMore = recommendPage.hasMore
    if (recommendPage.rooms.isNotEmpty()) {
        val targetIndex = resolveRefreshTargetIndex(recommendPage.rooms)
        submitRooms(recommendPage.rooms, index = targetIndex)
        onRoomsLoaded?.invoke(recommendPage.rooms, recommendPage.hasMore, poolPage)
        currentIndex = -1
        settleOnIndex(targetIndex, recommendPage.rooms[targetIndex], forceSnap = true)
    } else {
        submitRooms(recommendPage.rooms)
        onRoomsLoaded?.invoke(recommendPage.rooms, recommendPage.hasMore, poolPage)
        currentIndex = -1
        player.stop()
        LiveLog.warn("LiveFeed", "recommend empty", null)
    }
}
