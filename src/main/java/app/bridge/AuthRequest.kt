/*
 * Logs in through the runtime auth and reports its state plus the device id to the callback, or
 * code 500 with the error message.
 */
package app.bridge

import app.live.fallback.BridgeCallback

class AuthRequest(val callback: BridgeCallback) {

    suspend fun execute() {
        try {
            SdkRuntime.auth.login(null)
            val state = SdkRuntime.auth.toStateJson().put("deviceId", SdkRuntime.metrics.deviceId)
            callback(0, "success", state)
        } catch (error: Throwable) {
            callback(500, error.message ?: "auth failed", null)
        }
    }
}
