/*
 * Lists the feed sources a room pager can be opened from, and maps them to and from the strings
 * passed over the bridge. `bridgeName` and `fromBridge` round-trip every value.
 */
package com.zb.live.sdk.feed

enum class FeedNavContext {
    RECOMMEND,
    DISCOVER_RECENT,
    DISCOVER_FEED,
    FOLLOW_LIVE,
    FOLLOW_RECOMMEND,
    FOLLOWING,
    /** 票务直播间：不支持加载更多。 */
    PURCHASED_TICKET,
    ;

    /**
     * Only these four contexts page further, and the others show a fixed list.
     */
    val supportsLoadMore: Boolean
        get() = this == RECOMMEND || this == DISCOVER_FEED || this == FOLLOW_RECOMMEND || this == FOLLOWING

    fun bridgeName(): String = when (this) {
        RECOMMEND -> "recommend"
        DISCOVER_RECENT -> "discover_recent"
        DISCOVER_FEED -> "discover_feed"
        FOLLOW_LIVE -> "follow_live"
        FOLLOW_RECOMMEND -> "follow_recommend"
        FOLLOWING -> "following"
        PURCHASED_TICKET -> "purchased_ticket"
    }

    companion object {
        /**
         * Matching ignores case, and an empty string falls back to RECOMMEND. Null or an unknown
         * name gives null.
         */
        fun fromBridge(value: String?): FeedNavContext? = when (value?.lowercase()) {
            "", "recommend" -> RECOMMEND
            "discover_recent" -> DISCOVER_RECENT
            "discover_feed" -> DISCOVER_FEED
            "follow_live" -> FOLLOW_LIVE
            "follow_recommend" -> FOLLOW_RECOMMEND
            "following" -> FOLLOWING
            "purchased_ticket" -> PURCHASED_TICKET
            else -> null
        }
    }
}
