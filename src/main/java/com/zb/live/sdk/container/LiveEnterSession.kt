/*
 * Carries the RTC, IM, token and access data needed to enter a room and converts it into a plain
 * key-value map.
 */
package com.zb.live.sdk.container

/**
 * Only roomId is required; the other fields default to zero, empty strings or a default
 * LiveAccessState, with liveAccessResolved false.
 */
data class LiveEnterSession(
    val roomId: String,
    val sessionId: Long = 0L,
    val rtcChannel: String = "",
    val rtcToken: String = "",
    val rtcUid: Int = 0,
    val hostUid: Int = 0,
    val imChannel: String = "",
    val imAppKey: String = "",
    val imUserId: String = "",
    val imToken: String = "",
    val tokenExpireAt: Long = 0L,
    val onlineCount: Int = 0,
    val playbackSessionId: Long = 0L,
    /** 进房入场权限。 */
    val liveAccess: LiveAccessState = LiveAccessState(),
    val liveAccessResolved: Boolean = false,
) {
    /**
     * Keys match property names except rtcUid, which is emitted as "uid"; liveAccess is nested
     * through its own toMap.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "roomId" to roomId,
        "sessionId" to sessionId,
        "rtcChannel" to rtcChannel,
        "rtcToken" to rtcToken,
        "uid" to rtcUid,
        "hostUid" to hostUid,
        "imChannel" to imChannel,
        "imAppKey" to imAppKey,
        "imUserId" to imUserId,
        "imToken" to imToken,
        "tokenExpireAt" to tokenExpireAt,
        "onlineCount" to onlineCount,
        "playbackSessionId" to playbackSessionId,
        "liveAccess" to liveAccess.toMap(),
        "liveAccessResolved" to liveAccessResolved,
    )
}
