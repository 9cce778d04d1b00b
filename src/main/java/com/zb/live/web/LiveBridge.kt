/*
 * Connects a page in the WebView to native code in both directions. The page calls postMessage
 * with a JSON string that holds action, params and callbackId. A runtime_getVersion request is
 * answered at once from the versionInfo snapshot. Every other action goes to BridgeDispatcher,
 * together with a BridgeCallback built from this bridge and the callback id. Native replies and
 * events become calls to window.LiveBridge.onNativeResponse or onNativeEvent, posted to the main
 * thread because JavaScript-interface methods run on a background thread.
 */
package com.zb.live.web

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import app.bridge.BridgeDispatcher
import app.live.fallback.BridgeCallback
import app.live.resources.VersionInfo
import app.logging.LiveLog
import app.util.encode
import org.json.JSONObject

internal class LiveBridge(private val webView: WebView) {
    private val dispatcher = BridgeDispatcher()
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Volatile because postMessage reads it on the JavaScript-interface thread while other code
     * may replace it.
     */
    @Volatile
    internal var versionInfo = VersionInfo()

    private fun evaluate(script: String) {
        // evaluateJavascript must run on the UI thread, so each script is posted to the main
        // looper whatever the caller's thread; the script result is ignored.
        mainHandler.post { webView.evaluateJavascript(script, null) }
    }

    /**
     * A null data becomes an empty object, so the page always gets a data field; with org.json,
     * putting a null callbackId or message removes that key instead.
     */
    fun respond(callbackId: String?, code: Int, message: String?, data: JSONObject?) {
        val payload = JSONObject()
            .put("callbackId", callbackId)
            .put("code", code)
            .put("message", message)
            .put("data", data ?: JSONObject())
        // The guard chain makes the call do nothing when the page has not yet installed
        // window.LiveBridge or the handler.
        evaluate("window.LiveBridge && window.LiveBridge.onNativeResponse && window.LiveBridge.onNativeResponse(${payload.encode()});")
    }

    fun emitEvent(event: String, data: Map<String, Any> = emptyMap()) {
        val payload = JSONObject()
            .put("event", event)
            .put("data", JSONObject(data))
        evaluate("window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent(${payload.encode()});")
    }

    @Suppress("unused")
    @JavascriptInterface
    fun postMessage(raw: String) {
        // Any exception here, including malformed JSON, is logged rather than thrown back into the
        // WebView.
        runCatching {
            val json = JSONObject(raw)
            val action = json.optString("action")
            val params = json.optJSONObject("params") ?: JSONObject()
            // A missing callbackId becomes an empty string.
            val callbackId = json.optString("callbackId", "")
            // Version info is answered directly from the cached snapshot;
            // everything else goes through the dispatcher.
            if (action == "runtime_getVersion") {
                // With a blank callback id there is nowhere to answer, so the version request is
                // dropped without a reply.
                if (callbackId.isNotBlank()) {
                    // Reading the volatile field once means all three values come from one
                    // snapshot, even if versionInfo is replaced meanwhile.
                    val info = versionInfo
                    respond(
                        callbackId, 0, "success",
                        JSONObject()
                            .put("sdkVersion", info.sdkVersion)
                            .put("h5Version", info.h5Version)
                            .put("h5VersionCode", info.h5VersionCode)
                    )
                }
                return@runCatching
            }
            dispatcher.dispatchAction(action, params, versionInfo, BridgeCallback(this, callbackId))
        }.onFailure {
            LiveLog.error(TAG, "bridge message failed", it)
        }
    }

    companion object {
        const val JS_INTERFACE_NAME = "NativeBridge"
        private const val TAG = "LiveBridge"
    }
}
