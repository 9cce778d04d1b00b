package app.api

import okhttp3.Call
import okhttp3.EventListener

/**
 * Per-call listener: completed turns true once the request headers were sent or a response began,
 * so a call that may have reached the server is not replayed.
 */
class CallCompletionListener : EventListener() {
    @Volatile
    var completed: Boolean = false

    override fun requestHeadersEnd(call: Call, request: okhttp3.Request) {
        completed = true
    }

    override fun responseHeadersStart(call: Call) {
        completed = true
    }
}
