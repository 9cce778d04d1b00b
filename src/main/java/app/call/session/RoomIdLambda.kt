/*
 * Carries a single string to a ChatRoomClient: either a room id that was left or a fresh token. A
 * leave for the desired room clears the matching previous room and terminates the room with code
 * 705; leaves for other rooms are ignored. A token replaces the stored credentials, then restarts,
 * queues or renews the session depending on account state.
 */
package app.call.session

/**
 * Kind 0 handles a room leave by id. Kind 1 applies a new token carried in the value field.
 */
class RoomIdLambda private constructor(
    private val kind: Int,
    private val controller: ChatRoomClient,
    private val value: String
) : () -> Any? {

    constructor(roomId: String, controller: ChatRoomClient) : this(
        kind = 0,
        controller = controller,
        value = roomId
    )

    constructor(controller: ChatRoomClient, token: String) : this(
        kind = 1,
        controller = controller,
        value = token
    )

    override fun invoke(): Any? {
        when (kind) {
            0 -> with(controller) {
                val leftRoomId = this@RoomIdLambda.value
                if (leftRoomId == roomId) {
                    if (previousRoomId == leftRoomId) previousRoomId = null
                    roomTerminated(705)
                }
            }
            else -> with(controller) {
                val current = credentials ?: return@with
                val nextToken = this@RoomIdLambda.value
                // A blank token is dropped without touching the credentials.
                if (nextToken.isBlank()) return@with
                val sameToken = nextToken == current.token
                val params = ConnectionParams(
                    current.appKey,
                    current.userId,
                    nextToken
                )
                credentials = params
                if (status == AccountStatus.TERMINAL) {
                    // When TERMINAL, resending the same token does nothing, while a different
                    // token rebuilds the session from DISCONNECTED through initialize.
                    if (sameToken) return@with
                    stop(false)
                    clearResolvedError()
                    status = AccountStatus.DISCONNECTED
                    loginInFlight = false
                    initialize(params.appKey, generation)
                } else if (renewingToken) {
                    // 续期进行中时暂存新 Token。
                    pendingToken = nextToken
                } else {
                    // 直接续期当前 Token。
                    tokenRetryCount = 0
                    // Each fresh token restarts the retry count and increments tokenAttempt before
                    // renewal.
                    tokenAttempt++
                    renewToken(nextToken, generation)
                }
            }
        }
        return Unit
    }
}
