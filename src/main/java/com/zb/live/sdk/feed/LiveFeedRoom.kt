/*
 * Holds one room from a live feed and converts it back into a key map for the bridge layer.
 */
package com.zb.live.sdk.feed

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
     * Preview needs the room to be live and to have a non-blank channel and token. rtcUid is not
     * checked, so 0 still passes.
     */
    val hasPreviewCredentials: Boolean
        get() = isLive && rtcChannel.isNotBlank() && rtcToken.isNotBlank()
}

/**
 * Keys reuse the wire names the parser reads, except that onlineCount is always written as online,
 * whichever key it came from. cover and avatar hold URLs that were already resolved.
 */
internal fun LiveFeedRoom.toBridgeMap(): Map<String, Any> = mapOf(
  Pair("room_id", roomId),
  Pair("title", title),
  Pair("cover", coverUrl),
  Pair("nickname", hostName),
  Pair("avatar", hostAvatar),
  Pair("rtc_host_uid", hostUid),
  Pair("rtc_channel", rtcChannel),
  Pair("rtc_token", rtcToken),
  Pair("rtc_token_uid", rtcUid),
  Pair("heat", heat),
  Pair("online", onlineCount),
  Pair("is_live", isLive),
  Pair("ticket_show_status", ticketShowStatus),
  Pair("live_kind", liveKind),
  Pair("show_status", showStatus),
)
