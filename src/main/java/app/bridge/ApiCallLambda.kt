/*
 * Runs one generic HTTP call for the bridge as a suspend lambda. It logs in through
 * SdkRuntime.auth, reads method, path, query and body from params, and sends them through
 * primaryApi with the given version. The outcome goes to the callback.
 */
package app.bridge

import app.api.ApiClient
import app.live.fallback.BridgeCallback
import app.live.resources.VersionInfo
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class ApiCallLambda(
    private val host: BridgeDispatcher,
    private val versionInfo: VersionInfo,
    private val params: JSONObject,
    private val callback: BridgeCallback
) : suspend (CoroutineScope) -> Unit {

    private suspend fun invokeBody() {
        try {
            SdkRuntime.auth.login(null)
            val method = params.optString("method", "GET")
            val path = params.optString("path")
            // A blank or missing path stops with code 400 before any request is sent.
            if (path.isBlank()) {
                callback(400, "path required", null)
                return
            }
            val body = ApiClient.buildRequestBody(method, path, params.optJSONObject("body"))
            val response = SdkRuntime.auth.primaryApi.request(
                method,
                path,
                params.optJSONObject("query"),
                body,
                true,
                version = versionInfo
            )
            // The HTTP status arrives inside the response under _httpStatus and defaults to 200.
            // It is removed so the returned body holds only the payload.
            val statusCode = response.optInt("_httpStatus", 200)
            response.remove("_httpStatus")
            callback(0, "success", JSONObject().put("httpStatus", statusCode).put("body", response))
        } catch (error: Throwable) {
            // Any throwable, including one from login, becomes code 500 with its message.
            callback(500, error.message ?: "http failed", null)
        }
    }

    override suspend fun invoke(scope: CoroutineScope) = invokeBody()
}
