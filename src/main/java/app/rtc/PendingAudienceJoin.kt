/*
 * Immutable record of one audience join's generation, room, channel, credentials and uids.
 */
package app.rtc

data class PendingAudienceJoin(
    val gen: Int,
    val roomId: String,
    val channel: String,
    val token: String,
    val appId: String,
    val uid: Int,
    val hostUid: Int,
)
