/*
 * Discovers and validates API domains. fetchRemoteDomains turns a configured origin into a domains
 * request, checks the JSON envelope, revision and expiry, and keeps the reply only when
 * selectDomains finds a usable entry. Both selectDomains and probe depend on resolveDomain, which
 * builds a health URL confined to the entry's own scheme, host and port, while parseDomain and
 * parseAllowedHost decide which origins are acceptable at all. firstHealthy then probes candidates
 * three at a time. Every request goes through one shared client that does not follow redirects.
 */
package app.domain

import app.logging.LiveLog
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException

/**
 * requireHttps makes parseDomain reject plain http origins, and timeoutMillis caps each whole call
 * through the client's callTimeout.
 */
internal class DomainDiscovery(
    val bootstrapUrls: List<String> = BOOTSTRAP_URLS,
    val timeoutMillis: Long = 8000,
    val requireHttps: Boolean = true
) {
    /**
     * Redirects are not followed, so a 3xx reply is handled as the final response and a request
     * cannot be moved to a host the checks never saw.
     */
    internal val client = OkHttpClient().newBuilder()
        .connectTimeout(3, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .callTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(true)
        .followRedirects(false)
        .followSslRedirects(false)
        .build()

    suspend fun fetchRemoteDomains(
        configuredUrl: String,
        minRevision: Long,
        nowEpochMs: Long
    ): ClientDomainsResponse? {
        // A configured value that is not a plain origin ends the lookup with null before any
        // request is made.
        val configuredApiBaseUrl = parseDomain(configuredUrl) ?: return null
        // The trim drops the trailing slash HttpUrl puts on a bare origin, so the path is not
        // joined with a double slash.
        val requestUrl = "${configuredApiBaseUrl.toString().trim('/')}/user/api/v1/client/domains"
        val response = try {
            executeGet(requestUrl)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LiveLog.warn("DomainDiscovery", "configuration failed: $configuredUrl (${e.message})", null)
            return null
        }
        return try {
            if (response == null) return null
            val root = JSONObject(response)
            if (root.optInt("code", -1) != 0) return null
            val data = root.optJSONObject("data") ?: return null
            val hasRequiredFields = data.has("revision") &&
                data.optJSONArray("domains") != null
            if (!hasRequiredFields) return null
            // 校验字段类型，格式错误时抛出异常
            data.getLong("revision")
            if (data.has("expires_at")) {
                data.getLong("expires_at")
            }
            val parsed = ClientDomainsResponse.fromJson(data)
            // Revision must be non-negative and at least minRevision; expiresAt is compared in
            // seconds and 0 passes, so with nowEpochMs 5_000_999 the cutoff is 5_000, expiresAt
            // 5_000 is rejected and 5_001 is kept.
            if (
                parsed.revision < minRevision ||
                parsed.revision < 0 ||
                parsed.expiresAt < 0 ||
                (parsed.expiresAt > 0 &&
                    parsed.expiresAt <= nowEpochMs / 1000)
            ) {
                return null
            }
            // A reply whose entries all lack a valid, allowed health URL is dropped as if the
            // lookup had failed.
            parsed.takeIf { parsedResponse ->
                selectDomains(parsedResponse).isNotEmpty()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            LiveLog.warn("DomainDiscovery", "configuration failed: $configuredUrl (${e.message})", null)
            null
        }
    }

    private suspend fun executeGet(url: String): String? = suspendCancellableCoroutine { continuation ->
        val request = Request.Builder()
            .url(url)
            .method("GET", null)
            .build()

        val call = client.newCall(request)
        // Cancelling the waiting coroutine cancels the HTTP call, so no request outlives its
        // caller.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            // The body is returned whatever the status code; the caller's code-field check is what
            // rejects error replies.
            override fun onResponse(call: Call, response: Response) {
                // A body that fails while being read resumes with its exception.
                continuation.resumeWith(runCatching { response.use { it.body?.string() } })
            }
        })
    }

    internal fun selectDomains(response: ClientDomainsResponse): List<ClientDomainItem> =
        response.apiDomains()
            .filter { domain -> resolveDomain(domain) != null }
            .distinctBy { parseAllowedHost(it.baseUrl).toString() }
            .take(32)

    /**
     * Probes the entries 3 at a time, in list order, and returns the reduction (reduce(first,
     * next)) of the healthy ones of the first batch that has any; null when none is healthy.
     */
    suspend fun firstHealthy(
        list: List<ClientDomainItem>,
        max: Int = 32,
        probe: (ClientDomainItem) -> Any?,
        reduce: DomainSelectors,
    ): ClientDomainItem? {
        for (batch in list.take(max).chunked(3)) {
            val healthy = coroutineScope {
                // Only a probe result exactly equal to true counts; with 7 entries the batches are
                // 0-2, 3-5 and 6, so if only entries 4 and 5 are healthy the result is reduce(4,
                // 5).
                batch.map { entry -> async { entry.takeIf { probe(entry) == true } } }.awaitAll()
            }.filterNotNull()
            if (healthy.isNotEmpty()) {
                return healthy.reduce { first, next -> reduce(first, next) as ClientDomainItem }
            }
        }
        return null
    }

    /** GETs the entry's health URL; healthy on a 2xx reply whose JSON code, if any, is 0. */
    fun probe(entry: ClientDomainItem): Boolean {
        val url = resolveDomain(entry) ?: return false
        return try {
            client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
                val body = response.body?.string().orEmpty()
                response.isSuccessful &&
                    (body.isBlank() || runCatching { JSONObject(body).optInt("code", 0) == 0 }.getOrDefault(true))
            }
        } catch (e: IOException) {
            LiveLog.warn("DomainDiscovery", "health check failed: ${entry.baseUrl} (${e.message})", null)
            false
        }
    }

    /**
     * 健康检查路径必须以单个“/”开头且不含反斜杠，
     * 解析后需保持在已接受的API基础URL协议/主机/端口之内，且不带片段。
     */
    private fun resolveDomain(domain: ClientDomainItem): HttpUrl? {
        val baseUrl = parseAllowedHost(domain.baseUrl) ?: return null
        // A blank path falls back to /user/healthz.
        val healthPath = domain.healthCheckPath.trim().ifBlank { "/user/healthz" }
        if (
            healthPath.startsWith('/') &&
            !healthPath.startsWith("//") &&
            '\\' !in healthPath
        ) {
            // Paths starting with // are refused above because they would name another host; the
            // check below still rejects a result such as /x#top that carries a fragment.
            val healthUrl = baseUrl.resolve(healthPath) ?: return null
            return healthUrl.takeIf { resolved ->
                resolved.scheme == baseUrl.scheme &&
                    resolved.host == baseUrl.host &&
                    resolved.port == baseUrl.port &&
                    resolved.fragment == null
            }
        }
        return null
    }

    /**
     * 按[parseDomain]解析，并排除固定列表中的主机。
     */
    fun parseAllowedHost(raw: String): HttpUrl? {
        val url = parseDomain(raw) ?: return null
        // Dots at either end are stripped so a host written with a final dot still matches the
        // list.
        val host = url.host.trim('.').lowercase()
        return url.takeUnless {
            host in setOf(
                "node-a.example",
                "node-b.example",
                "node-c.example",
                "node-d.example",
                "node-e.example"
            )
        }
    }

    /**
     * 只接受没有用户信息、路径、查询参数或片段的普通源URL。
     */
    private fun parseDomain(raw: String): HttpUrl? {
        val trimmed = raw.trim().trim('/').ifBlank { return null }
        val normalized = if (
            trimmed.startsWith("https://", ignoreCase = true) ||
            trimmed.startsWith("http://", ignoreCase = true)
        ) {
            trimmed
        } else {
            "https://$trimmed"
        }
        val url = normalized.toHttpUrlOrNull() ?: return null
        if (requireHttps && !url.isHttps) return null
        if (
            url.username.isNotEmpty() || url.password.isNotEmpty() ||
            url.encodedPath != "/" || url.query != null || url.fragment != null
        ) {
            return null
        }
        return url
    }

    companion object {
        /**
         * Default value for the bootstrapUrls constructor parameter.
         */
        private val BOOTSTRAP_URLS = listOf(
            "https://node-a.example",
            "https://node-b.example",
            "https://node-c.example"
        )
    }
}
