package app.connection

/**
 * A live (chat) connection's foreground and sign-in state. [network] tells whether the last
 * endpoint's host is reachable; [listener] hears every state change.
 */
class LiveConnection(val network: Network) {
    fun interface Network {
        fun isReachable(host: String): Boolean
    }

    class Endpoint(val host: String)

    var foreground = true
    var stateVersion = 0L
    var retryScheduled = false
    var reconnectPending = false
    var lastEndpoint: Endpoint? = null
    var state = ConnectionState.DISCONNECTED
    var session: Any? = null
    var account: Any? = null
    var phase = SessionPhase.IDLE
    var listener: ((ConnectionState) -> Unit)? = null

    fun notifyStateChanged() {
        listener?.invoke(state)
    }

    fun isAuthenticated(): Boolean = phase == SessionPhase.AUTHENTICATED

    fun cancelPendingAuth() {
        if (phase != SessionPhase.AUTHENTICATED) phase = if (account == null) SessionPhase.WAITING_FOR_ACCOUNT else SessionPhase.IDLE
    }

    /** Signs the session in with its account; without one it waits for an account. */
    fun authenticate() {
        phase = if (account != null && session != null) SessionPhase.AUTHENTICATED else SessionPhase.WAITING_FOR_ACCOUNT
    }
}
