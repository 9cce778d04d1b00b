/*
 * Registration result: whether it was accepted, plus the home and room intents recorded then.
 */
package app.bridge

data class Publication(
    val accepted: Boolean,
    val homePending: Boolean,
    val roomRequest: RoomIntentState?
)
