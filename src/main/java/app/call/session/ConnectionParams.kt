package app.call.session

/** Chat credentials: the app key, the chat user id and its token. */
data class ConnectionParams(val appKey: String, val userId: String, val token: String)
