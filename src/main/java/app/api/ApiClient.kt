/*
 * Sends JSON and multipart HTTP calls through OkHttp, re-reading the base URL, endpoint and bearer
 * token on every call. Both request and uploadFile build a Request and pass it to
 * executeWithRetry, which may repeat a failed GET once against a different endpoint. They then
 * parse the reply as a JSON envelope and log each outcome through LiveLog. request returns the
 * whole envelope with _httpStatus added, and repeats once after a 401. uploadFile unwraps the
 * "data" field and throws ApiException on a non-zero code.
 */
package app.api

import app.http.interceptor.RequestInterceptor
import app.logging.LiveLog
import app.request.VersionRequest
import okhttp3.EventListener
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.ArrayList
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

/**
 * The provider lambdas run on each call, so changes to the base URL, token or endpoint take effect
 * on the next request without rebuilding the client.
 */
class ApiClient(
    private val baseUrlProvider: () -> String,
    private val tokenProvider: () -> String?,
    private val unauthorizedHandler: (() -> Unit)? = null,
    private val beforeRequest: (() -> Unit)?,
    private val endpointOverride: (() -> ApiEndpoint?)? = null,
    private val retryPredicate: ((ApiEndpoint, Long) -> Boolean)? = null
) {
    private val jsonMediaType = "application/json; charset=utf-8".toMediaType()
    /**
     * executeWithRetry reads this counter when a call starts and reads it again before retrying;
     * any change in between cancels the retry, so code outside that bumps it can stop retries
     * already in flight.
     */
    val generation = AtomicLong(0)
    companion object {
        fun buildUrl(baseUrl: String, path: String, query: JSONObject?): String {
            val normalizedBase = baseUrl.trimEnd('/')
            val normalizedPath = path.trimStart('/')
            var url = "$normalizedBase/$normalizedPath"
            // With no query the joined string is returned unparsed, so a malformed base only fails
            // later, when the Request is built.
            if (query == null || query.length() == 0) {
                return url
            }
            // toHttpUrl throws IllegalArgumentException if the joined string is not a valid http
            // or https URL.
            val builder = url.toHttpUrl().newBuilder()
            val keys = query.keys()
            while (keys.hasNext()) {
                val key = keys.next()
                val value = query.opt(key)
                // JSON nulls are skipped. Every other value goes through toString, so a nested
                // object or array is sent as its JSON text.
                if (value != null && value != JSONObject.NULL) {
                    builder.addQueryParameter(key, value.toString())
                }
            }
            url = builder.build().toString()
            return url
        }

        /** The body a passthrough call sends: none for GET and HEAD, else the given one. */
        fun buildRequestBody(method: String, path: String, body: JSONObject?): JSONObject? =
            if (method.uppercase() == "GET" || method.uppercase() == "HEAD") null else body

        // Throws ApiException for a non-zero "code", carrying the "message" and the "_httpStatus"
        // that the caller stored in the envelope. Otherwise it always returns a JSONObject.
        private fun unwrapData(json: JSONObject): JSONObject {
            val code = json.optInt("code", 0)
            if (code != 0) {
                val msg = json.optString("message", "request failed")
                val status = json.optInt("_httpStatus")
                throw ApiException(code, status, msg)
            }
            val data = json.opt("data")
            // If "data" is an object it is returned as is; if it is missing or null the result is
            // {}; any other value is wrapped, so "ok" becomes {"value":"ok"}.
            return when (data) {
                is JSONObject -> data
                null -> JSONObject()
                JSONObject.NULL -> JSONObject()
                else -> {
                    val wrapper = JSONObject()
                    wrapper.put("value", data)
                    wrapper
                }
            }
        }
    }

    /**
     * The 35-second call timeout covers the whole call, including connecting, redirects and
     * reading the body. executeWithRetry falls back to the same figure when a client has no call
     * timeout.
     */
    val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(35, TimeUnit.SECONDS)
        .build()
        .newBuilder()
        .addInterceptor(RequestInterceptor(1))
        .addNetworkInterceptor(RequestInterceptor(2))
        .eventListenerFactory { call ->
            // Each call reports to the completion listener tagged on its request, if any.
            call.request().tag(CallCompletionListener::class.java) ?: EventListener.NONE
        }
        .build()

    /**
     * newBuilder keeps the base client's interceptors, event listener factory and connection pool,
     * and only lengthens the timeouts for large uploads.
     */
    private val uploadClient = client.newBuilder()
        .readTimeout(90, TimeUnit.SECONDS)
        .writeTimeout(90, TimeUnit.SECONDS)
        .callTimeout(120, TimeUnit.SECONDS)
        .build()

    /**
     * With no override, or an override that returns null, the endpoint is built from the current
     * base URL alone.
     */
    private fun resolveEndpoint(): ApiEndpoint {
        return endpointOverride?.invoke() ?: ApiEndpoint(0L, 0L, baseUrlProvider())
    }

    /**
     * Executes the request; on a network failure of an idempotent GET it may retry once
     * against a different endpoint, within the remaining call timeout.
     */
    private fun executeWithRetry(
        client: OkHttpClient,
        request: Request,
        endpoint: ApiEndpoint,
        allowRetry: Boolean
    ): Response {
        val startGeneration = generation.get()
        // A fresh listener is tagged on the request so the eventListenerFactory above attaches it
        // to this call only.
        val listener = CallCompletionListener()
        val tracedRequest = request.newBuilder()
            .tag(CallCompletionListener::class.java, listener)
            .build()
        val call = client.newCall(tracedRequest)
        val startNanos = System.nanoTime()
        // OkHttp uses 0 to mean no call timeout. The 35-second fallback keeps the retry budget
        // finite.
        val callTimeoutMs = client.callTimeoutMillis.toLong().let { if (it <= 0) 35_000L else it }
        try {
            return call.execute()
        } catch (error: IOException) {
            // Callers pass false when this request is already a repeat, so each request makes at
            // most one network retry.
            if (!allowRetry) {
                throw error
            }
            // If the call was canceled, or its listener reports that it completed, the failure is
            // passed on rather than retried.
            val predicate = retryPredicate ?: throw error
            if (call.isCanceled() || listener.completed) {
                throw error
            }
            // Collect the cause chain, stopping on cycles or after 16 entries.
            val causes = ArrayList<Throwable>()
            var current: Throwable? = error
            var depth = 0
            while (current != null && !causes.contains(current) && depth < 16) {
                causes.add(current)
                current = current.cause
                depth += 1
            }
            // Certificate problems are never retried.
            if (causes.any { it is java.security.cert.CertificateException || it is javax.net.ssl.SSLPeerUnverifiedException }) {
                throw error
            }
            // Host lookup, connect, no-route and timeout failures qualify directly. SSL and socket
            // errors qualify only when a message somewhere in the cause chain mentions a
            // connection reset.
            val retryable = error is UnknownHostException ||
                    error is ConnectException ||
                    error is NoRouteToHostException ||
                    error is SocketTimeoutException ||
                    ((error is javax.net.ssl.SSLException || error is SocketException) &&
                            causes.any {
                                val message = it.message.orEmpty()
                                message.contains("connection reset", ignoreCase = true) ||
                                        message.contains("ECONNRESET", ignoreCase = true)
                            })
            if (!retryable ||
                startGeneration != generation.get() ||
                Thread.currentThread().isInterrupted
            ) {
                throw error
            }
            // The predicate is offered the time left, capped at 8 seconds. With a 35000 ms budget,
            // 30000 ms spent gives 5000, and 2000 ms spent gives 8000.
            val remainingBudget = callTimeoutMs - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos)
            // A predicate that throws IOException counts as a refusal. Any other exception it
            // throws replaces the original error.
            val delayPermitted = try {
                predicate(endpoint, remainingBudget.coerceAtMost(8_000L))
            } catch (ignored: IOException) {
                false
            }
            // The GET check comes after the predicate, so the predicate runs even for POST, PUT,
            // PATCH and DELETE calls that will not be retried.
            if (!delayPermitted ||
                request.method != "GET" ||
                startGeneration != generation.get() ||
                call.isCanceled() ||
                Thread.currentThread().isInterrupted
            ) {
                throw error
            }
            // The endpoint is resolved again, and the retry goes ahead only if the result is
            // non-blank and its normalized base differs from the one that failed.
            val replacement = resolveEndpoint()
            if (replacement.baseUrl.isBlank() ||
                replacement.normalizedBaseUrl() == endpoint.normalizedBaseUrl()
            ) {
                throw error
            }
            // Time is measured again because the predicate may have taken part of the budget.
            val remainingAfterDns = callTimeoutMs - TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNanos)
            if (remainingAfterDns <= 0L) {
                throw error
            }
            // Only the scheme, host and port are swapped. The path and query come from the
            // original URL, so any path prefix in the replacement base is not applied.
            val replacementBase = replacement.baseUrl.toHttpUrl()
            val replacementUrl = request.url.newBuilder()
                .scheme(replacementBase.scheme)
                .host(replacementBase.host)
                .port(replacementBase.port)
                .build()
            // The replacement call gets its own listener. Its failures go straight to the caller,
            // because it is not passed back through this method.
            val replacementRequest = request.newBuilder()
                .url(replacementUrl)
                .tag(
                    CallCompletionListener::class.java,
                    CallCompletionListener()
                )
                .build()
            val replacementCall = client.newCall(replacementRequest)
            // The new call's timeout is set to what is left, so the first attempt and the retry
            // together stay close to the original call timeout.
            replacementCall.timeout().timeout(remainingAfterDns, TimeUnit.MILLISECONDS)
            return replacementCall.execute()
        }
    }

    /**
     * Posts the file as a multipart form to /files/upload and returns the unwrapped "data" of the
     * reply.
     */
    fun uploadFile(
        file: File,
        purpose: String?,
        contentType: String,
        version: VersionRequest? = null
    ): JSONObject {
        beforeRequest?.invoke()
        val endpoint = resolveEndpoint()
        val url = buildUrl(endpoint.baseUrl, "/files/upload", null)
        val builder = MultipartBody.Builder()
        builder.setType(MultipartBody.FORM)
        // The part streams from the file on disk; its length is read again below only for the log
        // entry.
        builder.addFormDataPart("file", file.name, file.asRequestBody(contentType.toMediaType()))
        if (!purpose.isNullOrBlank()) {
            builder.addFormDataPart("purpose", purpose)
        }
        // The VersionRequest is attached as a tag, and may be null.
        val request = Request.Builder()
            .url(url)
            .post(builder.build())
            .tag(VersionRequest::class.java, version)
        val token = tokenProvider()
        if (!token.isNullOrBlank()) {
            request.addHeader("Authorization", "Bearer $token")
        }
        // Only metadata about the file is logged, never its contents.
        LiveLog.logHttpRequest(
            "POST",
            url,
            null,
            JSONObject()
                .put("purpose", purpose ?: "")
                .put("file_name", file.name)
                .put("size", file.length())
                .put("content_type", contentType)
        )
        val startAt = System.currentTimeMillis()
        return try {
            // Retry is allowed here, but since this is a POST executeWithRetry never reaches the
            // retry, so an upload is sent at most once.
            val response = executeWithRetry(uploadClient, request.build(), endpoint, true)
            response.use {
                // The body is read fully inside use, which closes the response whether or not
                // parsing succeeds.
                val responseBody = it.body?.string().orEmpty()
                val elapsed = System.currentTimeMillis() - startAt
                if (responseBody.isBlank()) {
                    LiveLog.logHttpError(it.code, "POST", url, "empty body", null, elapsed)
                    val status = it.code
                    throw ApiException(status, status, "empty body")
                }
                val json = try {
                    JSONObject(responseBody)
                } catch (ignored: Exception) {
                    LiveLog.logHttpError(it.code, "POST", url, "invalid json", responseBody, elapsed)
                    val status = it.code
                    throw ApiException(status, status, "invalid json")
                }
                // A body without "code" counts as success only on a 2xx status; otherwise the HTTP
                // status stands in as the code, which unwrapData then reads.
                val code = json.optInt("code", if (it.isSuccessful) 0 else it.code)
                if (code != 0) {
                    LiveLog.logHttpError(it.code, "POST", url, json.optString("message", "request failed"), json, elapsed)
                } else {
                    LiveLog.logHttpResponse(it.code, "POST", url, json, elapsed)
                }
                // The derived code is written back so unwrapData acts on it. A 500 reply without
                // "code" becomes code 500 and throws ApiException(500, 500, message).
                json.put("_httpStatus", it.code).put("code", code)
                unwrapData(json)
            }
        } catch (error: ApiException) {
            // An ApiException has already been logged with its status. Other failures, such as I/O
            // errors, are logged here with no status and then rethrown.
            throw error
        } catch (error: Exception) {
            LiveLog.logHttpError(null, "POST", url, error.message, null, System.currentTimeMillis() - startAt)
            throw error
        }
    }

    /**
     * Unlike uploadFile, this returns the envelope without throwing on a non-zero "code"; only
     * unusable bodies, and errors from execution or the unauthorized handler, reach the caller as
     * exceptions.
     */
    fun request(
        method: String,
        path: String,
        query: JSONObject?,
        body: JSONObject?,
        auth: Boolean,
        retried: Boolean = false,
        version: VersionRequest? = null
    ): JSONObject {
        beforeRequest?.invoke()
        val endpoint = resolveEndpoint()
        val url = buildUrl(endpoint.baseUrl, path, query)
        val request = Request.Builder()
            .url(url)
            .tag(VersionRequest::class.java, version)
        if (auth) {
            val token = tokenProvider()
            if (!token.isNullOrBlank()) {
                request.addHeader("Authorization", "Bearer $token")
            }
        }
        // An unsupported method throws IllegalStateException before the try, so it is never
        // logged.
        when (method.uppercase()) {
            "GET" -> request.get()
            "POST" -> {
                // A null body is sent as "{}" for POST, PUT and PATCH.
                val payload = body ?: JSONObject()
                request.post(payload.toString().toRequestBody(jsonMediaType))
            }
            "PUT" -> {
                val payload = body ?: JSONObject()
                request.put(payload.toString().toRequestBody(jsonMediaType))
            }
            "PATCH" -> {
                val payload = body ?: JSONObject()
                request.patch(payload.toString().toRequestBody(jsonMediaType))
            }
            "DELETE" -> {
                // A DELETE carries a body only when the given object is non-null and has at least
                // one key.
                val payload = body
                if (payload != null && payload.length() > 0) {
                    request.delete(payload.toString().toRequestBody(jsonMediaType))
                } else {
                    request.delete(null)
                }
            }
            else -> error("unsupported method $method")
        }
        LiveLog.logHttpRequest(method.uppercase(), url, query, body)
        val startAt = System.currentTimeMillis()
        return try {
            // A repeat after a 401 arrives with retried set to true, which also turns off the
            // network retry.
            val response = executeWithRetry(client, request.build(), endpoint, !retried)
            response.use {
                val responseBody = it.body?.string().orEmpty()
                val elapsed = System.currentTimeMillis() - startAt
                // A 401 on an authenticated call refreshes credentials once and repeats the request.
                if (it.code == 401 && auth && !retried && unauthorizedHandler != null) {
                    LiveLog.logHttpError(401, method.uppercase(), url, "unauthorized", responseBody, elapsed)
                    unauthorizedHandler.invoke()
                    // The recursive call passes retried=true, so a second 401 is treated as an
                    // ordinary reply. The return inside use closes the first response before the
                    // result is passed back.
                    return this.request(method, path, query, body, auth, true, version)
                }
                val json = if (!responseBody.isBlank()) {
                    try {
                        JSONObject(responseBody)
                    } catch (ignored: Exception) {
                        LiveLog.logHttpError(it.code, method.uppercase(), url, "invalid json", responseBody, elapsed)
                        val status = it.code
                        throw ApiException(status, status, "invalid json")
                    }
                } else {
                    LiveLog.logHttpError(it.code, method.uppercase(), url, "empty body", null, elapsed)
                    val status = it.code
                    throw ApiException(status, status, "empty body")
                }
                // A missing "code" counts as success on 2xx and as the HTTP status otherwise, but
                // the result is used only to pick the log entry; the body keeps its own "code".
                val code = json.optInt("code", if (it.isSuccessful) 0 else it.code)
                if (code != 0) {
                    LiveLog.logHttpError(it.code, method.uppercase(), url, json.optString("message", "request failed"), json, elapsed)
                } else {
                    LiveLog.logHttpResponse(it.code, method.uppercase(), url, json, elapsed)
                }
                // put returns the same object, so the parsed envelope plus "_httpStatus" is the
                // method's result.
                json.put("_httpStatus", it.code)
            }
        } catch (error: ApiException) {
            throw error
        } catch (error: Exception) {
            LiveLog.logHttpError(null, method.uppercase(), url, error.message, null, System.currentTimeMillis() - startAt)
            throw error
        }
    }
}
