package app.call.session

/**
 * `(chat, retryToken, generation, token)` retries a failed renewal after its backoff, unless a
 * newer token or generation came in between. `(generation, chat, renewSeq, token)` is the 15 s
 * renewal timeout: a renewal still unanswered fails with -2.
 */
class TokenRetryTask private constructor(
    private val kind: Int,
    private val chat: ChatRoomClient,
    private val generation: Long,
    private val sequence: Long,
    private val token: String?
) : () -> Any? {

    constructor(chat: ChatRoomClient, retryToken: Long, generation: Long, token: String?) : this(0, chat, generation, retryToken, token)

    constructor(generation: Long, chat: ChatRoomClient, renewSeq: Long, token: String) : this(1, chat, generation, renewSeq, token)

    override fun invoke(): Any? {
        if (kind == 1) {
            chat.onRenewResult(generation, sequence, token, -2)
        } else if (chat.tokenAttempt == sequence && chat.generation == generation && !chat.renewingToken &&
            chat.credentials != null && chat.status != AccountStatus.TERMINAL
        ) {
            chat.renewToken(token ?: return Unit, generation)
        }
        return Unit
    }
}
