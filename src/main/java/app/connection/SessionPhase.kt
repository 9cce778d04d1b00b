package app.connection

/** The sign-in phase of a live connection's session. */
enum class SessionPhase {
    IDLE,
    WAITING_FOR_ACCOUNT,
    AUTHENTICATED,
}
