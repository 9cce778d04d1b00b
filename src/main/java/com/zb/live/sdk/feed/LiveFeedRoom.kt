package com.zb.live.sdk.feed

/**
 * Room entry shared by all feed endpoints. Empty strings and 0 mean the field was absent.
 */
data class LiveFeedRoom(
    val roomId: String,
    val title: String = "",
    val coverUrl: String = "",
    val hostName: String = "",
    val hostAvatar: String = "",
    /** 主播的 Agora uid */
    val hostUid: Int = 0,
    /** 预览用的 RTC 频道 */
    val rtcChannel: String = "",
    val rtcToken: String = "",
    val rtcUid: Int = 0,
    val heat: Long = 0,
    val onlineCount: Long = 0,
    val isLive: Boolean = true,
    val ticketShowStatus: Int = 0,
    val liveKind: String = "",
    val showStatus: Int = 0
) {
    /**
     * Requires a live room with both channel and token. The uids are not checked.
     */
    val hasPreviewCredentials: Boolean
        get() = isLive && rtcChannel.isNotBlank() && rtcToken.isNotBlank()
}
