package app.connection

/** Where a live connection stands; TERMINAL is final. */
enum class ConnectionState {
    DISCONNECTED,
    CONNECTED,
    TERMINAL,
}
