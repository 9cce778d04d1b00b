package live.auth

import app.api.ApiClient
import app.api.ApiException
import app.logging.LiveLog
import app.request.VersionRequest
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.WalletBalance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONObject
import java.io.File
import java.io.IOException
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * Logs the host's user in for the config's app (appId, hostUid, signed with appSecret), keeps the
 * tokens in the TokenStore and makes the SDK's API calls. The router lambdas give the base URL
 * (signingHost) and fail over after network errors.
 */
class AuthManager(
    private val config: LiveConfig,
    private val tokenStore: TokenStore,
    private val signingHost: () -> String?,
    private val reportFailure: () -> Unit,
    private val refresh: () -> Unit,
    private val markRequestFailed: () -> Unit,
    private val onNickname: (String) -> Unit,
    private val onAccountInvalidated: () -> Unit,
    private val awaitRefreshCompleted: () -> Unit,
) {
    private val tokenLock = Any()

    /**
     * Calls with the user's token: a 401 renews the token once; a GET that fails on the network is
     * repeated once on the route the router fails over to.
     */
    val primaryApi = ApiClient(
        { signingHost().orEmpty() },
        { tokenStore.accessToken },
        { renewToken() },
        awaitRefreshCompleted,
        null,
        { _, _ ->
            markRequestFailed()
            refresh()
            awaitRefreshCompleted()
            true
        },
    )

    /** Login and token refresh calls, which carry no user token. */
    val secondaryApi = ApiClient({ signingHost().orEmpty() }, { null }, null, awaitRefreshCompleted)

    /** Logs in unless a fresh access token is held (a stale one is refreshed first). */
    suspend fun login(reason: String?) {
        withContext(Dispatchers.IO) {
            synchronized(tokenLock) {
                if (tokenStore.accessToken.isNotBlank() && tokenStore.expiresAt > System.currentTimeMillis() + 60_000L) {
                    return@withContext
                }
                LiveLog.info(TAG, "login (${reason ?: "on demand"})")
                if (!(tokenStore.refreshToken.isNotBlank() && refreshTokens())) loginNow()
            }
        }
    }

    /** An authenticated API call; the {code, message, data} envelope with _httpStatus. */
    fun authRequest(method: String, path: String, query: JSONObject? = null, body: JSONObject? = null): JSONObject =
        try {
            primaryApi.request(method, path, query, body, true)
        } catch (error: IOException) {
            reportFailure()
            throw error
        }

    suspend fun fetchWalletBalance(): WalletBalance {
        login(null)
        val data = withContext(Dispatchers.IO) { dataOf(authRequest("GET", WALLET_PATH)) }
        return WalletBalance(data.optLong("diamond", 0L), data.optLong("diamond_debt", 0L))
    }

    /** Records that the user entered the live module; false when the record failed. */
    suspend fun recordEnter(versionInfo: VersionRequest): Boolean = runCatching {
        login(null)
        withContext(Dispatchers.IO) {
            val body = JSONObject()
                .put("sdk_version", versionInfo.sdkVersion)
                .put("h5_version", versionInfo.h5Version)
                .put("h5_version_code", versionInfo.h5VersionCode)
            primaryApi.request("POST", ENTER_PATH, null, body, true, false, versionInfo).optInt("code", -1) == 0
        }
    }.onFailure { LiveLog.warn(TAG, "enter record failed", it) }.getOrDefault(false)

    /** The user's chat account, or null when it could not be fetched. */
    suspend fun fetchAccount(): AccountInfo? = runCatching {
        login(null)
        val data = withContext(Dispatchers.IO) { dataOf(authRequest("GET", ACCOUNT_PATH)) }
        AccountInfo(
            data.optBoolean("exists", false),
            data.optLong("expires_at", 0L),
            data.optString("app_key"),
            data.optString("user_id"),
            data.optString("token"),
        )
    }.onFailure { LiveLog.warn(TAG, "account fetch failed", it) }.getOrNull()

    /** Uploads a file (POST /files/upload); the reply's data. A 401 renews the token once. */
    fun uploadFile(file: File, purpose: String?, contentType: String, config: VersionRequest?): JSONObject {
        if (tokenStore.accessToken.isBlank()) renewToken()
        return try {
            primaryApi.uploadFile(file, purpose, contentType, config)
        } catch (error: ApiException) {
            if (error.statusCode != 401) throw error
            renewToken()
            primaryApi.uploadFile(file, purpose, contentType, config)
        }
    }

    /** The login state for the page; tokens stay native. */
    fun toStateJson(): JSONObject = JSONObject()
        .put("loggedIn", tokenStore.accessToken.isNotBlank())
        .put("appId", config.appId)
        .put("hostUid", config.hostUid)
        .put("userId", tokenStore.userId)
        .put("openId", tokenStore.openId)
        .put("nickname", tokenStore.nickname)
        .put("level", tokenStore.level)
        .put("expiresAt", tokenStore.expiresAt)
        .put("profile", tokenStore.profile ?: JSONObject())

    /** After a 401: refreshes the token, or logs in again when the refresh token is refused. */
    private fun renewToken() {
        val rejected = tokenStore.accessToken
        synchronized(tokenLock) {
            // Another call may have renewed it while this one waited.
            if (tokenStore.accessToken != rejected && tokenStore.accessToken.isNotBlank()) return
            if (!(tokenStore.refreshToken.isNotBlank() && refreshTokens())) loginNow()
        }
    }

    private fun refreshTokens(): Boolean {
        val reply = secondaryApi.request("POST", REFRESH_PATH, null, JSONObject().put("refresh_token", tokenStore.refreshToken), false)
        if (reply.optInt("code", -1) == 0) {
            saveTokens(dataOf(reply))
            return true
        }
        // The refresh token was refused: the account's tokens are void.
        tokenStore.accessToken = ""
        tokenStore.refreshToken = ""
        onAccountInvalidated()
        return false
    }

    private fun loginNow() {
        // The login is signed for the host it goes to, so the route must be known first.
        awaitRefreshCompleted()
        val timestamp = System.currentTimeMillis() / 1000
        val body = JSONObject()
            .put("app_id", config.appId)
            .put("host_uid", config.hostUid)
            .put("timestamp", timestamp)
        if (config.appSecret.isNotBlank()) {
            body.put("sign", sign("${hostOf(signingHost())}|${config.appId}|${config.hostUid}|$timestamp"))
        }
        saveTokens(dataOf(secondaryApi.request("POST", LOGIN_PATH, null, body, false)))
    }

    private fun saveTokens(data: JSONObject) {
        tokenStore.accessToken = data.optString("access_token")
        tokenStore.refreshToken = data.optString("refresh_token", tokenStore.refreshToken)
        tokenStore.expiresAt = System.currentTimeMillis() + data.optLong("expires_in", 0L) * 1000L
        tokenStore.openId = data.optString("open_id")
        tokenStore.userId = data.optString("user_id")
        tokenStore.agoraAppId = data.optString("agora_app_id")
        val profile = data.optJSONObject("profile") ?: JSONObject()
        tokenStore.level = profile.optInt("level", 0)
        tokenStore.profile = profile
        tokenStore.session = JSONObject().put("open_id", tokenStore.openId).put("user_id", tokenStore.userId)
            .put("expires_at", tokenStore.expiresAt)
        onNickname(profile.optString("nickname"))
    }

    /** Hex HMAC-SHA256 of text keyed with the app secret. */
    private fun sign(text: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(config.appSecret.toByteArray(), "HmacSHA256"))
        return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    companion object {
        private const val TAG = "AuthManager"
        const val LOGIN_PATH = "/user/api/v1/auth/login"
        const val REFRESH_PATH = "/user/api/v1/auth/refresh"
        const val WALLET_PATH = "/user/api/v1/wallet/balance"
        const val ENTER_PATH = "/user/api/v1/live/enter"
        const val ACCOUNT_PATH = "/user/api/v1/im/account"

        /** host, or host:port when the port is not the scheme's default (as the Host header). */
        fun hostOf(baseUrl: String?): String {
            val url = baseUrl?.toHttpUrlOrNull() ?: return ""
            return if (url.port == okhttp3.HttpUrl.defaultPort(url.scheme)) url.host else "${url.host}:${url.port}"
        }

        /** The reply's data object; throws ApiException when its code is not 0. */
        private fun dataOf(reply: JSONObject): JSONObject {
            val code = reply.optInt("code", -1)
            if (code != 0) throw ApiException(code, reply.optInt("_httpStatus"), reply.optString("message", "request failed"))
            return reply.optJSONObject("data") ?: JSONObject()
        }
    }
}
