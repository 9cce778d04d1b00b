/*
 * Joins the IM room through SdkRuntime.retryRoomJoin, passing a check that the room intent is
 * still current. When the join does not succeed, it only logs a warning.
 */
package app.bridge

import app.logging.LiveLog
import org.json.JSONObject

suspend fun BridgeDispatcher.joinRoom(
    ticket: RoomIntentTicket,
    imAppKey: String,
    imUserId: String,
    imToken: String,
    params: JSONObject,
    imChannel: String,
    roomId: String
) {
    // The expiry comes from imExpireAt, then token_expire_at, then 0.
    val expireAt = params.optInt("imExpireAt", params.optInt("token_expire_at", 0))
    val joined = SdkRuntime.retryRoomJoin(
        ticket,
        imAppKey,
        imUserId,
        imToken,
        expireAt,
        imChannel
    ) { isRoomIntentCurrent(roomId) }
    if (!joined) {
        LiveLog.warn("BridgeDispatcher", "live_joinRoom IM pending credentials room=$roomId", null)
    }
}
