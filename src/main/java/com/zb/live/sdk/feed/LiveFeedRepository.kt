/*
 * Fetches paged live-room lists from several room endpoints through SdkRuntime.auth.authRequest,
 * turns each JSON item into a LiveFeedRoom, and reads a single room's live status. Every list
 * fetch follows the same path: it sends page and page_size, requires envelope code 0, reads
 * data.list, parses the items with parseRoomItem, and then works out hasMore. If anything fails
 * along that path, the fetch returns an empty RecommendPage with hasMore false instead of
 * throwing. No state is kept between calls. Only the recommend feed carries a pool_token, which
 * the caller passes back for the next page.
 */
package com.zb.live.sdk.feed

import org.json.JSONObject
import app.bridge.SdkRuntime
import app.logging.LiveLog

/**
 * Envelope code that parseRoomLiveStatus treats as a definite not-live answer rather than an
 * unknown one.
 */
private const val ROOM_NOT_LIVE_CODE = 6002

/**
 * Returns null whenever the answer is unclear. Code 0 with a non-null data.is_live of true gives
 * true. Code 6002 gives false without looking at data. Code 0 with no data or no non-null flag
 * gives null, as does any other code. When both spellings are present, is_live wins over isLive.
 */
fun parseRoomLiveStatus(envelope: JSONObject): Boolean? {
    val code = envelope.optInt("code", -1)
    return when (code) {
        0 -> {
            val data = envelope.optJSONObject("data") ?: return null
            when {
                data.has("is_live") && !data.isNull("is_live") -> data.optBoolean("is_live")
                data.has("isLive") && !data.isNull("isLive") -> data.optBoolean("isLive")
                else -> null
            }
        }
        ROOM_NOT_LIVE_CODE -> false
        else -> null
    }
}

/**
 * Uses the first key present among viewer_count, online_count and online. A present key is used
 * even if its value is not numeric, which gives 0 rather than falling through to the next key.
 * Negative counts are clamped, so a viewer_count of -3 yields 0.
 */
fun JSONObject.resolveFeedOnlineCount(): Long {
    return when {
        has("viewer_count") -> optLong("viewer_count", 0L)
        has("online_count") -> optLong("online_count", 0L)
        else -> optLong("online", 0L)
    }.coerceAtLeast(0L)
}

/**
 * 拉取直播间 feed 与房间直播状态。
 */
object LiveFeedRepository {
    private const val TAG = "LiveFeedRepo"

    /** 读取 Agora uid：整型直接返回；长整型、其他数字或数字串须在 0..Int.MAX_VALUE 内，否则记为 0。 */
    private fun JSONObject.agoraUidOrZero(key: String): Int {
        if (!has(key) || isNull(key)) return 0
        val v = opt(key) ?: return 0
        return when (v) {
            is Int -> v
            is Long -> {
                if (v in 0..Int.MAX_VALUE.toLong()) v.toInt() else 0
            }
            is Number -> {
                val l = v.toLong()
                if (l in 0..Int.MAX_VALUE.toLong()) l.toInt() else 0
            }
            is String -> {
                // The whole string must parse as a whole number, so "12a" or "1.5" gives 0.
                val l = v.toLongOrNull() ?: return 0
                if (l in 0..Int.MAX_VALUE.toLong()) l.toInt() else 0
            }
            else -> 0
        }
    }

    /** `GET /room/api/v1/recommend` */
    fun fetchRecommend(
        page: Int = 1,
        pageSize: Int = 20,
        poolToken: String = ""
    ): RecommendPage {
        val q = JSONObject()
            .put("page", page)
            .put("page_size", pageSize)
        // A blank token is left out of the query, so a first request goes without one.
        if (poolToken.isNotBlank()) q.put("pool_token", poolToken)
        val json = SdkRuntime.auth.authRequest("GET", "/room/api/v1/recommend", q)
        val code = json.optInt("code", -1)
        if (code != 0) {
            LiveLog.warn(TAG, "recommend failed code=$code msg=${json.optString("message")}", null)
            // On failure the caller's own token is returned unchanged, so its pool position is
            // kept.
            return RecommendPage(emptyList(), poolToken, page, false)
        }
        val data = json.optJSONObject("data") ?: return RecommendPage(emptyList(), poolToken, page, false)
        val arr = data.optJSONArray("list") ?: return RecommendPage(emptyList(), poolToken, page, false)
        val rooms = ArrayList<LiveFeedRoom>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            // Non-object entries and items without a usable room id are dropped, so rooms can be
            // shorter than the raw list.
            parseRoomItem(item)?.let { rooms.add(it) }
        }
        // If the response token is blank or missing, the token that was sent is kept.
        val newToken = data.optString("pool_token").ifBlank { poolToken }
        val hasMore = if (data.has("has_more")) {
            data.optBoolean("has_more")
        } else {
            // Without has_more, a full page implies more. With pageSize 20, 20 parsed rooms give
            // true and 19 give false. Dropped items count against the total.
            rooms.size >= pageSize
        }
        LiveLog.info(TAG, "recommend page=$page size=${rooms.size} hasMore=$hasMore poolLen=${newToken.length}")
        return RecommendPage(rooms, newToken, page, hasMore)
    }

    /** `GET /room/api/v1/discover/feed` */
    fun fetchDiscoverFeed(
        page: Int = 1,
        pageSize: Int = 20
    ): RecommendPage {
        val q = JSONObject()
            .put("page", page)
            .put("page_size", pageSize)
        val json = SdkRuntime.auth.authRequest("GET", "/room/api/v1/discover/feed", q)
        val code = json.optInt("code", -1)
        if (code != 0) {
            LiveLog.warn(TAG, "discover/feed failed code=$code msg=${json.optString("message")}", null)
            // These feeds carry no pool token, so every result holds an empty one.
            return RecommendPage(emptyList(), "", page, false)
        }
        val data = json.optJSONObject("data") ?: return RecommendPage(emptyList(), "", page, false)
        val arr = data.optJSONArray("list") ?: return RecommendPage(emptyList(), "", page, false)
        val rooms = ArrayList<LiveFeedRoom>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            parseRoomItem(item)?.let { rooms.add(it) }
        }
        val hasMore = if (data.has("has_more")) {
            data.optBoolean("has_more")
        } else {
            rooms.size >= pageSize
        }
        LiveLog.info(TAG, "discover/feed page=$page size=${rooms.size} hasMore=$hasMore")
        return RecommendPage(rooms, "", page, hasMore)
    }

    /** `GET /room/api/v1/follow/recommend` */
    fun fetchFollowRecommend(
        page: Int = 1,
        pageSize: Int = 20
    ): RecommendPage {
        val q = JSONObject()
            .put("page", page)
            .put("page_size", pageSize)
        val json = SdkRuntime.auth.authRequest("GET", "/room/api/v1/follow/recommend", q)
        val code = json.optInt("code", -1)
        if (code != 0) {
            LiveLog.warn(TAG, "follow/recommend failed code=$code msg=${json.optString("message")}", null)
            return RecommendPage(emptyList(), "", page, false)
        }
        val data = json.optJSONObject("data") ?: return RecommendPage(emptyList(), "", page, false)
        val arr = data.optJSONArray("list") ?: return RecommendPage(emptyList(), "", page, false)
        val rooms = ArrayList<LiveFeedRoom>(arr.length())
        for (i in 0 until arr.length()) {
            val item = arr.optJSONObject(i) ?: continue
            parseRoomItem(item)?.let { rooms.add(it) }
        }
        val hasMore = if (data.has("has_more")) {
            data.optBoolean("has_more")
        } else {
            rooms.size >= pageSize
        }
        LiveLog.info(TAG, "follow/recommend page=$page size=${rooms.size} hasMore=$hasMore")
        return RecommendPage(rooms, "", page, hasMore)
    }

    /** `GET /room/api/v1/following`（仅保留直播中房间；本页无直播中房间且还有更多时继续翻页） */
    fun fetchFollowing(
        page: Int = 1,
        pageSize: Int = 20
    ): RecommendPage {
        // curPage moves past pages that have no live rooms. The page number returned is the last
        // one fetched, which can be later than the page requested.
        var curPage = page
        while (true) {
            val q = JSONObject()
                .put("page", curPage)
                .put("page_size", pageSize)
            val json = SdkRuntime.auth.authRequest("GET", "/room/api/v1/following", q)
            val code = json.optInt("code", -1)
            if (code != 0) {
                LiveLog.warn(TAG, "following failed code=$code msg=${json.optString("message")}", null)
                return RecommendPage(emptyList(), "", curPage, false)
            }
            val data = json.optJSONObject("data") ?: return RecommendPage(emptyList(), "", curPage, false)
            val arr = data.optJSONArray("list") ?: return RecommendPage(emptyList(), "", curPage, false)
            val rooms = ArrayList<LiveFeedRoom>(arr.length())
            for (i in 0 until arr.length()) {
                val item = arr.optJSONObject(i) ?: continue
                // Live status comes from is_live or isLive when either key exists. Otherwise a
                // room_status of 1 counts as live.
                val liveFlag = when {
                    item.has("is_live") -> item.optBoolean("is_live")
                    item.has("isLive") -> item.optBoolean("isLive")
                    else -> item.optInt("room_status", 0) == 1
                }
                if (!liveFlag) continue
                parseRoomItem(item)?.let { rooms.add(it) }
            }
            val hasMore = if (data.has("has_more")) {
                data.optBoolean("has_more")
            } else {
                if (data.has("total")) {
                    // With total but no has_more, more exists while total exceeds the rooms
                    // covered so far. For example, total 45, page 2 and size 20 give 45 > 40, so
                    // true.
                    data.optLong("total") > curPage.toLong() * pageSize
                } else {
                    // This fallback counts raw entries rather than live ones, because non-live
                    // rooms were already filtered out of rooms.
                    arr.length() >= pageSize
                }
            }
            LiveLog.info(
                TAG,
                "following page=$curPage raw=${arr.length()} live=${rooms.size} hasMore=$hasMore"
            )
            // Stops at the first page that has any live room, or when no more pages are reported.
            // Otherwise it requests the next page.
            if (rooms.isNotEmpty() || !hasMore) {
                return RecommendPage(rooms, "", curPage, hasMore)
            }
            curPage++
        }
    }

    private fun parseRoomItem(item: JSONObject): LiveFeedRoom? {
        // A positive numeric room_id is tried first, then a non-blank string form. An item with
        // neither returns null and the callers skip it.
        val roomId = item.optLong("room_id", 0L).takeIf { it > 0 }?.toString()
            ?: item.optString("room_id").takeIf { it.isNotBlank() }
            ?: return null
        val title = item.optString("title").ifBlank {
            item.optString("room_title")
        }
        return LiveFeedRoom(
            roomId = roomId,
            title = title,
            coverUrl = SdkRuntime.domainRouter.resolveResourceUrl(
                item.optString("cover").ifBlank { item.optString("room_cover") }
            ),
            hostName = item.optString("nickname"),
            hostAvatar = SdkRuntime.domainRouter.resolveResourceUrl(item.optString("avatar")),
            hostUid = item.agoraUidOrZero("rtc_host_uid").takeIf { it > 0 }
                ?: item.agoraUidOrZero("host_rtc_uid"),
            rtcChannel = item.optString("rtc_channel"),
            rtcToken = item.optString("rtc_token"),
            rtcUid = item.optInt("rtc_token_uid", 0),
            heat = item.optLong("heat", 0L),
            onlineCount = item.resolveFeedOnlineCount(),
            isLive = when {
                // Items with neither flag are treated as live.
                item.has("is_live") -> item.optBoolean("is_live")
                item.has("isLive") -> item.optBoolean("isLive")
                else -> true
            },
            ticketShowStatus = item.resolveTicketShowStatus(),
            liveKind = item.optString("live_kind", item.optString("liveKind")),
            showStatus = item.optInt("show_status", item.optInt("showStatus", 0))
        )
    }

    /**
     * `GET /room/api/v1/rooms/{room_id}/access-status`
     */
    fun fetchRoomLiveStatus(roomId: String): Boolean? {
        // A blank id returns null without making any request.
        if (roomId.isBlank()) return null
        val json = SdkRuntime.auth.authRequest(
            "GET",
            "/room/api/v1/rooms/$roomId/access-status"
        )
        val status = parseRoomLiveStatus(json)
        // A null result is logged as unknown.
        LiveLog.info(TAG, "access-status room=$roomId live=${status ?: "unknown"}")
        return status
    }
}
