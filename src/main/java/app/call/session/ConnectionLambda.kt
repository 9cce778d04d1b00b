/*
 * Dispatches connection callbacks onto a ChatRoomClient by an integer kind, with each branch
 * changing the client's account fields and then publishing state. Kind 0 moves a live session to
 * CONNECTED. Kind 1 drops it to DISCONNECTED with a token error. Kind 2 only calls onTokenRequired
 * with false. Any other kind either adopts an SDK session already logged in as the current user or
 * starts a login. Branches that reach CONNECTED call joinRoom when autoRejoin is set and the
 * client is not terminated.
 */
package app.call.session

class ConnectionLambda(
    private val controller: ChatRoomClient,
    private val kind: Int
) : () -> Any? {

    override fun invoke(): Any? {
        when (kind) {
            0 -> with(controller) {
                if (credentials != null) {
                    val current = status
                    // A connect event that arrives after termination, during login or during
                    // initialization is ignored here.
                    if (current != AccountStatus.TERMINAL &&
                        current != AccountStatus.LOGGING_IN &&
                        current != AccountStatus.INITIALIZING
                    ) {
                        val wasDisconnected = current == AccountStatus.DISCONNECTED
                        // Any state other than CONNECTED passes this test, so a repeated event
                        // while already CONNECTED neither republishes nor rejoins.
                        if (wasDisconnected || current != AccountStatus.CONNECTED) {
                            status = AccountStatus.CONNECTED
                            loginInFlight = false
                            loginRetryCount = 0
                            clearResolvedError()
                            if (wasDisconnected) {
                                // 从断线恢复时清空已加入房间，并等待重新入会。
                                joinedRoomId = null
                                if (!isTerminatedNow() && roomId != null) {
                                    roomState = RoomStatus.WAITING_FOR_ACCOUNT
                                }
                            }
                            publishState()
                            if (autoRejoin && !isTerminatedNow()) joinRoom()
                        }
                    }
                }
            }
            1 -> with(controller) {
                // Once the account is TERMINAL, a late token event cannot move it back to
                // DISCONNECTED.
                if (status == AccountStatus.TERMINAL) return@with
                stop(true)
                loginInFlight = false
                status = AccountStatus.DISCONNECTED
                joinedRoomId = null
                updateState()
                if (!isTerminatedNow()) {
                    // Code 108 is recorded as a recoverable TOKEN error, the same way ErrorLambda
                    // treats it.
                    setError(
                        108,
                        ErrorKind.TOKEN,
                        true
                    )
                }
                publishState()
                onTokenRequired?.invoke(true)
            }
            2 ->
                controller.onTokenRequired?.invoke(false)
            else -> with(controller) {
                val current = credentials
                if (current != null && status != AccountStatus.TERMINAL) {
                    if (roomManager.isLoggedInAs(current.userId)) {
                        // SDK 已登录当前用户时直接视为已连接。
                        loginInFlight = false
                        status = AccountStatus.CONNECTED
                        joinedRoomId = null
                        if (!isTerminatedNow() && roomId != null) {
                            roomState = RoomStatus.WAITING_FOR_ACCOUNT
                        }
                        clearResolvedError()
                        publishState()
                        if (autoRejoin && !isTerminatedNow()) joinRoom()
                    } else if (!loginInFlight && status == AccountStatus.DISCONNECTED) {
                        login(generation)
                    }
                }
            }
        }
        return Unit
    }
}
