package app.api

/**
 * A snapshot of the active API route: the router's route sequence, its discovery generation and
 * the base URL.
 */
data class ApiEndpoint(
    val sequence: Long,
    val generation: Long,
    val baseUrl: String,
) {
    /** The trimmed base URL without trailing slashes, as routes are compared. */
    fun normalizedBaseUrl(): String = baseUrl.trim().trimEnd('/')
}
