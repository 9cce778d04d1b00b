package live.auth

/** The user's chat account as the API reports it: whether it exists, and its credentials. */
data class AccountInfo(
    val exists: Boolean,
    val expiresAt: Long,
    val appKey: String,
    val userId: String,
    val token: String,
)
