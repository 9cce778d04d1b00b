/*
 * Turns a JSON array of feed rooms into `LiveFeedRoom` values. It accepts both snake_case and
 * camelCase keys and resolves cover and avatar paths through the SDK domain router. Entries
 * without a room id are dropped.
 */
package com.zb.live.sdk.feed

import app.bridge.SdkRuntime
import org.json.JSONArray
import org.json.JSONObject

internal object FeedNavBridge {
    /**
     * Gives a non-negative Int, or 0 when the key is missing, null, negative, above Int.MAX_VALUE
     * or an unparsable string. For example, "4294967296" gives 0 and 12.7 gives 12.
     */
    private fun agoraUidOrZero(obj: JSONObject, key: String): Int {
        if (!obj.has(key) || obj.isNull(key)) {
            return 0
        }
        return when (val raw = obj.opt(key)) {
            is Int -> raw.takeIf { it >= 0 } ?: 0
            is Long -> raw.takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
            is Number -> raw.toLong().takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
            is String -> raw.toLongOrNull()?.takeIf { it in 0L..Int.MAX_VALUE.toLong() }?.toInt() ?: 0
            else -> 0
        }
    }

    private fun parseRoomItem(obj: JSONObject): LiveFeedRoom? {
        // A positive numeric `room_id` wins. After that come a non-blank string `room_id` and then
        // `roomId`. If none matches, the item is skipped.
        val roomId = obj.optLong("room_id", 0L).takeIf { it > 0 }?.toString()
            ?: obj.optString("room_id").takeIf { it.isNotBlank() }
            ?: obj.optString("roomId").takeIf { it.isNotBlank() }
            ?: return null
        // A non-positive `rtc_host_uid` falls back to `host_rtc_uid`, which may itself be 0.
        val rtcHostUid = agoraUidOrZero(obj, "rtc_host_uid").takeIf { it > 0 }
            ?: agoraUidOrZero(obj, "host_rtc_uid")
        return LiveFeedRoom(
            roomId = roomId,
            title = obj.optString("title"),
            coverUrl = SdkRuntime.domainRouter.resolveResourceUrl(obj.optString("cover")),
            hostName = obj.optString("nickname").takeIf { it.isNotBlank() }
                ?: obj.optString("hostName"),
            hostAvatar = SdkRuntime.domainRouter.resolveResourceUrl(obj.optString("avatar")),
            hostUid = rtcHostUid,
            rtcChannel = obj.optString("rtc_channel"),
            rtcToken = obj.optString("rtc_token"),
            rtcUid = obj.optInt("rtc_token_uid", 0),
            heat = obj.optLong("heat", 0L),
            onlineCount = obj.resolveFeedOnlineCount(),
            isLive = when {
                // A room with neither live flag is treated as live.
                obj.has("is_live") -> obj.optBoolean("is_live")
                obj.has("isLive") -> obj.optBoolean("isLive")
                else -> true
            },
            ticketShowStatus = obj.resolveTicketShowStatus(),
            liveKind = obj.optString("live_kind", obj.optString("liveKind")),
            showStatus = obj.optInt("show_status", obj.optInt("showStatus", 0)),
        )
    }

    /**
     * Non-object entries and rooms without an id are skipped, so the result can be shorter than
     * the array.
     */
    fun parseRooms(array: JSONArray): List<LiveFeedRoom> = buildList(array.length()) {
        for (i in 0 until array.length()) {
            val obj = array.optJSONObject(i) ?: continue
            parseRoomItem(obj)?.let(::add)
        }
    }
}
