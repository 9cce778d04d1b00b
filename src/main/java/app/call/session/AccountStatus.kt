package app.call.session

/**
 * Account-level status of the chat connection. Its lowercased name is published as `account`.
 */
enum class AccountStatus { IDLE, INITIALIZING, LOGGING_IN, CONNECTED, DISCONNECTED, TERMINAL }
