/*
 * Asks the runtime to connect an existing account and reports the outcome with code 0 even when
 * that fails; a thrown error is logged and treated as a null status.
 */
package app.bridge

import app.live.fallback.BridgeCallback
import app.logging.LiveLog
import org.json.JSONObject

class ConnectionStatusQuery(val callback: BridgeCallback) {

    suspend fun execute() {
        val status = runCatching { SdkRuntime.connectExistingAccount() }.getOrElse { error ->
            LiveLog.warn("BridgeDispatcher", "im_connectExisting failed", error)
            null
        }
        val connected = status != null && status.state.account == "connected"
        val data = JSONObject()
            .put("connected", connected)
            .put("exists", status?.exists ?: JSONObject.NULL)
            .put("started", status != null && status.started)
            .put("accountState", status?.state?.account ?: "unavailable")
            .put("roomState", status?.state?.room ?: "none")
        // Connected wins over started; for example, a started but unconnected status gives
        // "started", and a null status gives "unavailable".
        callback(0, if (connected) "connected" else if (status?.started == true) "started" else "unavailable", data)
    }
}
