package app.bridge

/** Taken before SessionState.registerManager, which accepts it only for the same generation and token. */
data class ManagerReservation(
    val generation: Long,
    val token: Long,
)
