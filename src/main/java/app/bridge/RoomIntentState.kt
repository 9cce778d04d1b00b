/*
 * Pairs a RoomIntentTicket with a RoomCredentialRequest that may be null.
 */
package app.bridge

data class RoomIntentState(
    val ticket: RoomIntentTicket,
    val request: RoomCredentialRequest?
)
