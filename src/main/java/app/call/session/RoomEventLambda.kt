/*
 * Handles join and leave results for a ChatRoomClient and reposts leave events through a
 * DelayedInvoker. Kind 0 checks a join result against the pending request, the room generation and
 * the desired room. Kind 1 reacts to leaving the desired room. Kind 2 wraps the event as a kind 1
 * handler and posts it. Codes 0 and 701 both count as join success, and a successful join that no
 * longer matches the desired room is left at once.
 */
package app.call.session

class RoomEventLambda private constructor(
    private val kind: Int,
    private val owner: Any?,
    private val code: Int,
    private val payload: Any?
) : () -> Any? {

    constructor(invoker: DelayedInvoker, code: Int, roomId: String) : this(2, invoker, code, roomId)

    constructor(connection: ChatRoomClient, pending: PendingRoom, code: Int) : this(0, connection, code, pending)

    constructor(roomId: String, connection: ChatRoomClient, code: Int) : this(1, connection, code, roomId)

    override fun invoke(): Any? {
        when (kind) {
            0 -> with(owner as ChatRoomClient) {
                val pending = payload as PendingRoom
                // True when this result belongs to the request that is still pending.
                val requestFinished = joinRequest == pending
                val roomId = pending.roomId
                if (!requestFinished) {
                    // 0 与 701 均按入会成功处理。
                    if (code == 0 || code == 701) {
                        if (!isTerminatedNow() && this.roomId == roomId) {
                            previousRoomId = roomId
                            // The room is adopted only when no newer join for it is pending and it
                            // is not already joined, so duplicate results do not republish.
                            if (joinRequest?.roomId != roomId &&
                                joinedRoomId != roomId
                            ) {
                                joinedRoomId = roomId
                                joinRetryCount = 0
                                joinTimeoutSequence++
                                joinRetryScheduled = false
                                resetTerminal()
                                roomState = RoomStatus.JOINED
                                publishState()
                            }
                        } else {
                            leaveRoom(roomId)
                        }
                    }
                    return@with
                }
                joinRequest = null
                // A result counts only if generation, sequence and room id all still match. For
                // example, after RoomStateLambda kind 2 increments sequence for a new room, the
                // old join's result falls through to the stale path below.
                if (pending.generation == generation &&
                    pending.sequence == sequence &&
                    roomId == this.roomId
                ) {
                    if (code != 0 && code != 701) {
                        onJoinFailed(pending, code)
                        return@with
                    }
                    previousRoomId = roomId
                    joinedRoomId = roomId
                    joinRetryCount = 0
                    resetTerminal()
                    roomState = RoomStatus.JOINED
                    publishState()
                    return@with
                }
                // 过期请求的结果：成功时离开非目标房间，否则仅记录。
                if (code == 0 || code == 701) {
                    if (this.roomId != roomId) {
                        leaveRoom(roomId)
                    } else {
                        previousRoomId = roomId
                    }
                }
                refreshRoomState()
            }
            1 -> with(owner as ChatRoomClient) {
                // Events for rooms other than the desired one are ignored.
                if (payload != roomId) return@with
                joinedRoomId = null
                if (previousRoomId == payload) previousRoomId = null
                // Code 2 is recoverable: the room waits for the account and rejoins if the account
                // is connected and autoRejoin is on.
                if (code == 2) {
                    if (!isTerminatedNow()) {
                        roomState = RoomStatus.WAITING_FOR_ACCOUNT
                        resetTerminal()
                        publishState()
                        if (autoRejoin &&
                            status == AccountStatus.CONNECTED
                        ) {
                            joinRoom()
                        }
                    }
                    return@with
                }
                // 其他离开原因按房间终止处理。
                roomTerminated(-4)
            }
            else -> with(owner as DelayedInvoker) {
                // Reorders the arguments into kind 1, so the posted handler receives the room id
                // as its payload.
                post(RoomEventLambda(payload as String, owner, code))
            }
        }
        return Unit
    }
}
