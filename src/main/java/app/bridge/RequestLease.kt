package app.bridge

/** Snapshot taken for SessionState.runIfRequestCurrent: valid while the tokens and request stay. */
data class RequestLease(
    val generation: Long,
    val requestToken: Long,
    val roomToken: Long,
    val request: RoomIntentState,
)
