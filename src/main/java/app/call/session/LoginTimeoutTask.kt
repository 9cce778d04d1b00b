package app.call.session

/**
 * Kind 1 is the 15 s login timeout `(generation, chat, attempt, 1)`: an attempt still unanswered
 * fails with -2. Kind 0 is the login backoff retry `(retryToken, chat, generation, 0)`.
 */
class LoginTimeoutTask(
    private val first: Long,
    private val chat: ChatRoomClient,
    private val second: Long,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        if (kind == 1) {
            ChatRoomClient.onLoginResult(first, chat, second, -2)
        } else if (chat.loginTimeoutSequence == first && chat.generation == second) {
            chat.loginRetryScheduled = false
            chat.login(second)
        }
        return Unit
    }
}
