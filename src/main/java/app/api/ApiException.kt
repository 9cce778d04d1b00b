package app.api

/** An API reply that failed: the envelope code and the HTTP status. */
class ApiException(
    val code: Int,
    val statusCode: Int,
    message: String,
) : Exception(message)
