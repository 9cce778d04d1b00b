package app.call.session

/**
 * Room-level status of the chat controller. Its lowercased name is published as `room`.
 */
enum class RoomStatus { NONE, WAITING_FOR_ACCOUNT, JOINING, JOINED, RETRY_WAITING, TERMINAL }
