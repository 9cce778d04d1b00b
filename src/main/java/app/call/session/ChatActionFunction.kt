package app.call.session

import io.agora.chat.ChatClient

class ChatActionFunction(
    private val kind: Int,
    private val receiver: Any,
) : () -> Any {
    override fun invoke(): Any {
        return when (kind) {
            // Kinds 0 to 2 post a ConnectionLambda carrying the same kind number.
            0 -> {
                (receiver as DelayedInvoker).post(ConnectionLambda(receiver.owner, 0))
                Unit
            }
            1 -> {
                (receiver as DelayedInvoker).post(ConnectionLambda(receiver.owner, 1))
                Unit
            }
            2 -> {
                (receiver as DelayedInvoker).post(ConnectionLambda(receiver.owner, 2))
                Unit
            }
            3 -> {
                // Close the executor, wait for running tasks to finish, then log out
                val gate = (receiver as ChatRoomManager).worker
                synchronized(gate.lock) {
                    // gate.cancelled is set only once, so gate.onCancel runs only for the first caller.
                    if (!gate.cancelled) {
                        gate.cancelled = true
                        gate.onCancel?.invoke()
                    }
                    // wait() sits in a loop, so a spurious wakeup just re-checks gate.running.
                    while (gate.running != 0) {
                        gate.lock.wait()
                    }
                }
                // Logout runs after the monitor on gate.lock is released.
                ChatClient.getInstance().logout(false)
            }
            4 -> {
                val client = ChatClient.getInstance()
                // Without an earlier login, this is true only for a current user that is non-null
                // and not blank.
                if (client.isLoggedInBefore) {
                    true
                } else {
                    val cachedUser = client.getCurrentUser()
                    cachedUser != null && !cachedUser.isBlank()
                }
            }
            5 -> {
                (receiver as c.I_2).f()
                Unit
            }
            6 -> {
                (receiver as c.I_2).f()
                Unit
            }
            else -> {
                app.bridge.NoOpAction.run(receiver as app.bridge.NoOpAction)
                Unit
            }
        }
    }
}
