package com.zb.live.sdk.feed

import java.util.concurrent.CancellationException

/** 按数据源拉取一页房间（推荐 / 发现 / 关注推荐 / 关注）与房间直播状态。 */
object FeedRoomSource {
    // Failures other than cancellation yield no page.
    suspend fun fetchPage(
        context: FeedNavContext,
        page: Int,
        poolToken: String,
    ): RecommendPage? = try {
        // Only these four contexts fetch; any other yields null.
        when (context) {
            FeedNavContext.RECOMMEND ->
                LiveFeedRepository.fetchRecommend(page, LiveFeedController.RECOMMEND_PAGE_SIZE, poolToken)
            FeedNavContext.DISCOVER_FEED ->
                LiveFeedRepository.fetchDiscoverFeed(page, LiveFeedController.DISCOVER_PAGE_SIZE)
            FeedNavContext.FOLLOW_RECOMMEND ->
                LiveFeedRepository.fetchFollowRecommend(page, LiveFeedController.FOLLOW_REC_PAGE_SIZE)
            FeedNavContext.FOLLOWING ->
                LiveFeedRepository.fetchFollowing(page, 20)
            else -> null
        }
    } catch (e: CancellationException) {
        // Rethrown so cancelling the caller is not mistaken for a failed fetch.
        throw e
    } catch (t: Throwable) {
        null
    }

    /** Null when unknown (a failed request too); false only when the server says the room is not live. */
    fun isRoomLive(roomId: String): Boolean? = runCatching { LiveFeedRepository.fetchRoomLiveStatus(roomId) }.getOrNull()
}
