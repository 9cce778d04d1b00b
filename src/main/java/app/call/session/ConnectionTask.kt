package app.call.session

import app.bridge.SdkRuntime

/**
 * Kind 0 `(sequence, controller, 0)`: a newer room intent (a new ticket or a cancel) clears the
 * current room, leaving it, before any next room is set. Kind 2 `(generation, im, 2)`: the token
 * listener of an attached manager; it asks the runtime for a fresh IM token while its generation
 * is current.
 */
class ConnectionTask(
    private val sequence: Long,
    private val target: Any,
    private val kind: Int
) : () -> Any? {
    override fun invoke(): Any? {
        when (kind) {
            0 -> with(target as ChatRoomClient) {
                if (this@ConnectionTask.sequence <= roomIntentSequence) return Unit
                roomIntentSequence = this@ConnectionTask.sequence
                val joined = joinedRoomId
                val previous = previousRoomId
                val active = joinRequest?.roomId
                roomId = null
                joinedRoomId = null
                sequence++
                joinRequest = null
                joinRetryCount = 0
                joinTimeoutSequence++
                joinRetryScheduled = false
                resetTerminal()
                if (previous != null) leaveRoom(previous)
                if (joined != null && joined != previous) leaveRoom(joined)
                if (active != null && active != previous && active != joined) roomManager.leaveRoom(active)
                roomState = RoomStatus.NONE
                publishState()
            }
            else -> if (sequence == SdkRuntime.generation.get()) SdkRuntime.refreshConnection()
        }
        return Unit
    }
}
