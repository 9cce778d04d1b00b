/*
 * Routes a login or connection error code to a ChatRoomClient. Kind 0 sorts the code into three
 * outcomes, checked in order: token errors, codes in TERMINAL_ERROR_CODES that terminate the
 * client, and anything else, which is treated as a recoverable transient drop. Every other kind
 * terminates with the code unconditionally. Kind 0 does nothing when credentials are null or the
 * account is already TERMINAL.
 */
package app.call.session

class ErrorLambda private constructor(
    private val kind: Int,
    private val controller: ChatRoomClient,
    private val code: Int
) : () -> Any? {

    /**
     * The public constructor reorders its arguments into the private one, with kind passed last.
     */
    constructor(controller: ChatRoomClient, code: Int, kind: Int) : this(kind, controller, code)

    override fun invoke(): Any? {
        with(controller) {
            when (kind) {
                0 -> {
                    val currentParams = credentials
                    if (currentParams != null &&
                            status != AccountStatus.TERMINAL
                    ) {
                        // 104 与 108 按 Token 错误处理。
                        if (code == 104 ||
                            code == 108
                        ) {
                            // Token errors drop to DISCONNECTED and fire onTokenRequired(true).
                            stop(true)
                            loginInFlight = false
                            status = AccountStatus.DISCONNECTED
                            joinedRoomId = null
                            updateState()
                            if (!isTerminatedNow()) {
                                setError(
                                    code,
                                    ErrorKind.TOKEN,
                                    true
                                )
                            }
                            publishState()
                            onTokenRequired?.invoke(true)
                            return@with
                        }
                        // This check comes after the token test, so 104 and 108 never reach
                        // terminate, even if they are listed in TERMINAL_ERROR_CODES.
                        if (code in ChatRoomClient.TERMINAL_ERROR_CODES) {
                            terminate(code, silent = false)
                            return@with
                        }
                        stop(true)
                        loginInFlight = true
                        status = AccountStatus.DISCONNECTED
                        joinedRoomId = null
                        updateState()
                        // The error is recorded only while the client is not terminated, but state
                        // is published either way.
                        if (!isTerminatedNow()) {
                            setError(
                                code,
                                ErrorKind.TRANSIENT,
                                true
                            )
                        }
                        publishState()
                    }
                }
                else -> terminate(code, silent = false)
            }
        }
        return Unit
    }
}
