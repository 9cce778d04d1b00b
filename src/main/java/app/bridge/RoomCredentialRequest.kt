package app.bridge

import app.call.session.ChatLogger
import action.Action

internal data class RoomCredentialRequest(
    val ticket: RoomIntentTicket,
    val appKey: String,
    val userId: String,
    val token: String,
    val expireAt: Int,
    val desiredRoomId: String,
    val isStillCurrent: Action,
    val session: RuntimeSession,
    val im: ChatLogger?
) {
    companion object {
        /**
         * Declared inside the companion, so callers need it in scope; copy keeps every other
         * field.
         */
        fun RoomCredentialRequest.withIm(im: ChatLogger?): RoomCredentialRequest =
            copy(im = im)
    }
}
