package com.zb.live.sdk.feed

/** 首页推荐一页 */
data class RecommendPage(
  val rooms: List<LiveFeedRoom>,
  val poolToken: String,
  val page: Int,
  val hasMore: Boolean,
)
