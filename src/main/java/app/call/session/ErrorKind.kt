package app.call.session

/**
 * Class of the last error. Its lowercased name is published as `errorKind`.
 */
enum class ErrorKind { ACCOUNT_TERMINAL, TRANSIENT, ROOM_TERMINAL, TOKEN, CONFIG }
