package app.call.session

/**
 * A scheduled join retry. It runs only while no newer join, generation, sequence or room has
 * superseded it.
 */
class RetryCheckTask(
    private val retryToken: Long,
    private val owner: ChatRoomClient,
    private val expectedGeneration: Long,
    private val expectedSequence: Long,
    private val roomId: String
) : () -> Any? {
    override fun invoke(): Any? {
        with(owner) {
            if (joinTimeoutSequence != retryToken || generation != expectedGeneration ||
                sequence != expectedSequence || this.roomId != this@RetryCheckTask.roomId
            ) return Unit
            joinRetryScheduled = false
            joinRoom()
        }
        return Unit
    }
}
