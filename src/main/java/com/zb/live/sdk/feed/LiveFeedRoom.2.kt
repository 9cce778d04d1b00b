package com.zb.live.sdk.feed

/**
 * Keys are the snake_case names read on the receiving side and differ from the property names, so
 * renaming a key changes what that side sees.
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
