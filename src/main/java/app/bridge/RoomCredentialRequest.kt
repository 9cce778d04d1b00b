/*
 * Bundles a ticket, credentials with expiry, target room, a currentness callback, a runtime
 * session and an optional ImManager.
 */
package app.bridge

import app.call.session.ImManager

data class RoomCredentialRequest(
    val ticket: RoomIntentTicket,
    val appKey: String,
    val userId: String,
    val token: String,
    val expireAt: Int,
    val desiredRoomId: String,
    val isStillCurrent: () -> Boolean,
    val session: RuntimeSession,
    val im: ImManager?
) {
    companion object {
        /**
         * Returns a new instance that differs only in im and leaves the receiver unchanged.
         */
        fun RoomCredentialRequest.withIm(im: ImManager?): RoomCredentialRequest =
            copy(im = im)
    }
}
