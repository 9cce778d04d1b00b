package app.rtc

/** One default-channel join, tagged with the join generation it was issued under. */
data class JoinRequest(
    val generation: Int,
    val roomId: String,
    val channel: String,
    val token: String,
    val appId: String,
    val role: Int,
    val uid: Int,
)
