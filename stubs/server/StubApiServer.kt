// Stand-in for the live SDK's API server (not available): a small HTTP server on 127.0.0.1 that
// answers the paths the SDK calls from data it holds in memory: tokens it issued (others get 401),
// token refresh, wallet, domain lists naming its own address, health, upload, rooms, web package.
package server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

class StubApiServer(val state: State = State()) {

    class User(val userId: Long, val appId: String, val hostUid: String) {
        @Volatile var diamond = 1_000L
        @Volatile var diamondDebt = 0L
        val openId = "o_" + UUID.nameUUIDFromBytes("$appId|$hostUid".toByteArray()).toString().replace("-", "").take(16)
    }

    /** A paid room runs a ticket show; the stub holds no purchases, so no user is entitled to it. */
    class Room(val id: Long, @Volatile var live: Boolean, val paid: Boolean = false) {
        val hostRtcUid = 50_000L + id
        val channel = "live_$id"
    }

    /** Everything the server knows; two servers given one State act as two domains of one backend. */
    class State {
        /** appId -> secret; a login for a listed app must carry a valid sign. */
        val appSecrets = ConcurrentHashMap(mapOf("demo-app" to "demo-secret"))
        val users = ConcurrentHashMap<String, User>()
        val accessTokens = ConcurrentHashMap<String, Pair<User, Long>>()
        val refreshTokens = ConcurrentHashMap<String, User>()
        val enterRecords = CopyOnWriteArrayList<JSONObject>()
        val uploads = ConcurrentHashMap<String, ByteArray>()
        val rooms = (1L..30L).map { Room(1000 + it, live = it % 7 != 0L, paid = it % 10 == 6L) }
        val following = listOf(1001L, 1002L, 1007L, 1014L, 1005L)
        /** API base URLs the domains list names, in priority order; empty means the server's own. */
        val apiDomains = CopyOnWriteArrayList<String>()
        /** Base URLs whose health check fails. */
        val unhealthy = ConcurrentHashMap.newKeySet<String>()
        @Volatile var revision = 1L
        /** The domain list's expires_at, epoch seconds (0 = never). */
        @Volatile var domainsExpireAt = 0L
        @Volatile var accessTokenTtlSeconds = 3_600L
        /** How long an access token is accepted, seconds, when shorter than its expires_in (STUB_TOKEN_TTL). */
        @Volatile var accessTokenLifetimeSeconds = System.getenv("STUB_TOKEN_TTL")?.toLongOrNull()
        val imAppKey = "stub#live"
        val agoraAppId = "stub-rtc-app"
        val packageVersion = 1L
        val nextUserId = AtomicLong(10_000L)
        val requestCount = AtomicLong(0L)
        val nextSessionId = AtomicLong(0L)

        init {
            // Each live room's host publishes on its channel in the in-process RTC stand-in.
            rooms.filter { it.live }.forEach { io.agora.rtc2.LocalRtcCloud.publish(it.channel, it.hostRtcUid.toInt()) }
        }
    }

    private var server: HttpServer? = null

    val port: Int get() = server?.address?.port ?: 0
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** Starts listening on 127.0.0.1:port (0 = any free port). */
    fun start(port: Int = 0): StubApiServer {
        val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        http.createContext("/") { exchange ->
            state.requestCount.incrementAndGet()
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, envelope(500, e.message ?: "server error"))
            } finally {
                exchange.close()
            }
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
        server = http
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        val method = ex.requestMethod.uppercase()
        val query = parseQuery(ex.requestURI.rawQuery)
        when {
            path == "/user/healthz" ->
                if (baseUrl in state.unhealthy) send(ex, 503, envelope(503, "unhealthy"))
                else send(ex, 200, ok(JSONObject().put("status", "ok")))
            path == "/user/api/v1/client/domains" -> send(ex, 200, ok(domains()))
            path == "/user/api/v1/auth/login" && method == "POST" -> login(ex, readJson(ex))
            path == "/user/api/v1/auth/refresh" && method == "POST" -> refresh(ex, readJson(ex))
            path == "/h5/api/v1/package/latest" ->
                send(ex, 200, ok(JSONObject().put("version", state.packageVersion).put("url", "/h5/package/${state.packageVersion}.zip")))
            path.startsWith("/h5/package/") -> sendBytes(ex, 200, "application/zip", webPackage())
            path.startsWith("/static/") || path.startsWith("/uploads/") ->
                state.uploads[path]?.let { sendBytes(ex, 200, "application/octet-stream", it) }
                    ?: sendBytes(ex, 200, "image/png", PNG_1X1)
            else -> {
                val user = userOf(ex) ?: return send(ex, 401, envelope(40100, "unauthorized"))
                authed(ex, method, path, query, user)
            }
        }
    }

    private fun authed(ex: HttpExchange, method: String, path: String, query: Map<String, String>, user: User) {
        val roomPath = Regex("/room/api/v1/rooms/(\\d+)/(enter|access-status)").matchEntire(path)
        when {
            path == "/user/api/v1/wallet/balance" ->
                send(ex, 200, ok(JSONObject().put("diamond", user.diamond).put("diamond_debt", user.diamondDebt)))
            path == "/user/api/v1/live/enter" && method == "POST" -> {
                state.enterRecords += readJson(ex).put("user_id", user.userId).put("at", System.currentTimeMillis())
                send(ex, 200, ok(JSONObject().put("recorded", true).put("count", state.enterRecords.size)))
            }
            path == "/user/api/v1/im/account" -> {
                val expiresAt = System.currentTimeMillis() + 86_400_000L
                val imUser = "u${user.userId}"
                send(ex, 200, ok(JSONObject().put("exists", true).put("expires_at", expiresAt)
                    .put("app_key", state.imAppKey).put("user_id", imUser).put("token", imToken(imUser, expiresAt))))
            }
            path == "/files/upload" && method == "POST" -> upload(ex)
            path == "/room/api/v1/recommend" -> page(ex, query, state.rooms, poolToken = query["pool_token"].orEmpty().ifBlank { "pool-1" })
            path == "/room/api/v1/discover/feed" || path == "/room/api/v1/follow/recommend" -> page(ex, query, state.rooms.reversed())
            path == "/room/api/v1/following" ->
                page(ex, query, state.following.mapNotNull { id -> state.rooms.firstOrNull { it.id == id } }, withTotal = true)
            roomPath != null -> {
                val room = state.rooms.firstOrNull { it.id == roomPath.groupValues[1].toLong() }
                    ?: return send(ex, 200, envelope(404, "room not found"))
                if (!room.live) return send(ex, 200, envelope(6002, "room is not live"))
                if (roomPath.groupValues[2] == "access-status") {
                    send(ex, 200, ok(JSONObject().put("is_live", true).put("live_access", liveAccess(room))))
                } else {
                    send(ex, 200, ok(enterData(room, user)))
                }
            }
            else -> send(ex, 404, envelope(404, "not found: $path"))
        }
    }

    private fun domains(): JSONObject {
        val apis = state.apiDomains.ifEmpty { listOf(baseUrl) }
        val list = JSONArray()
        apis.forEachIndexed { i, url ->
            list.put(JSONObject().put("type", "api").put("base_url", url).put("health_check_path", "/user/healthz").put("priority", i))
        }
        list.put(JSONObject().put("type", "resource").put("base_url", apis.first()).put("priority", 0))
        return JSONObject().put("revision", state.revision).put("server_time", System.currentTimeMillis() / 1000)
            .put("expires_at", state.domainsExpireAt).put("domains", list)
    }

    private fun login(ex: HttpExchange, body: JSONObject) {
        val appId = body.optString("app_id")
        val hostUid = body.optString("host_uid")
        if (appId.isBlank() || hostUid.isBlank()) return send(ex, 400, envelope(400, "app_id and host_uid required"))
        val secret = state.appSecrets[appId]
        if (secret != null) {
            val timestamp = body.optLong("timestamp")
            val host = ex.requestHeaders.getFirst("Host").orEmpty()
            val expected = hmacHex(secret, "$host|$appId|$hostUid|$timestamp")
            if (body.optString("sign") != expected || Math.abs(System.currentTimeMillis() / 1000 - timestamp) > 300) {
                return send(ex, 401, envelope(40103, "bad signature"))
            }
        }
        val user = state.users.computeIfAbsent("$appId|$hostUid") { User(state.nextUserId.incrementAndGet(), appId, hostUid) }
        send(ex, 200, ok(issueTokens(user)))
    }

    private fun refresh(ex: HttpExchange, body: JSONObject) {
        val user = state.refreshTokens.remove(body.optString("refresh_token"))
            ?: return send(ex, 401, envelope(40101, "invalid refresh token"))
        send(ex, 200, ok(issueTokens(user)))
    }

    private fun issueTokens(user: User): JSONObject {
        val access = "at_" + UUID.randomUUID().toString().replace("-", "")
        val refresh = "rt_" + UUID.randomUUID().toString().replace("-", "")
        state.accessTokens[access] = user to System.currentTimeMillis() + (state.accessTokenLifetimeSeconds ?: state.accessTokenTtlSeconds) * 1000
        state.refreshTokens[refresh] = user
        return JSONObject().put("access_token", access).put("refresh_token", refresh)
            .put("expires_in", state.accessTokenTtlSeconds).put("open_id", user.openId)
            .put("user_id", user.userId.toString()).put("agora_app_id", state.agoraAppId)
            .put("profile", JSONObject().put("nickname", "Viewer ${user.userId}").put("level", 1)
                .put("avatar", "/static/avatars/${user.userId}.png"))
    }

    private fun userOf(ex: HttpExchange): User? {
        val header = ex.requestHeaders.getFirst("Authorization") ?: return null
        if (!header.startsWith("Bearer ")) return null
        val (user, expiresAt) = state.accessTokens[header.removePrefix("Bearer ").trim()] ?: return null
        return user.takeIf { expiresAt > System.currentTimeMillis() }
    }

    private fun page(ex: HttpExchange, query: Map<String, String>, rooms: List<Room>, poolToken: String? = null, withTotal: Boolean = false) {
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val size = query["page_size"]?.toIntOrNull()?.coerceIn(1, 50) ?: 10
        val from = ((page - 1) * size).coerceAtMost(rooms.size)
        val to = (from + size).coerceAtMost(rooms.size)
        val list = JSONArray()
        rooms.subList(from, to).forEach { list.put(roomJson(it)) }
        val data = JSONObject().put("list", list).put("has_more", to < rooms.size)
        if (poolToken != null) data.put("pool_token", poolToken)
        if (withTotal) data.put("total", rooms.size)
        send(ex, 200, ok(data))
    }

    private fun roomJson(room: Room): JSONObject = JSONObject()
        .put("room_id", room.id).put("title", "Room ${room.id}").put("cover", "/static/covers/${room.id}.png")
        .put("nickname", "Host ${room.id}").put("avatar", "/static/avatars/${room.id}.png")
        .put("rtc_host_uid", room.hostRtcUid).put("rtc_channel", room.channel)
        .put("rtc_token", "rtc.${room.channel}.preview").put("rtc_token_uid", 0)
        .put("heat", 100 + room.id % 50).put("viewer_count", 10 + room.id % 90)
        .put("is_live", room.live).put("room_status", if (room.live) 1 else 0).put("live_kind", 0).put("show_status", 0)
        .put("ticket_show_status", if (room.paid) 2 else 0)

    private fun enterData(room: Room, user: User): JSONObject {
        val expiresAt = System.currentTimeMillis() + 86_400_000L
        val imUser = "u${user.userId}"
        return JSONObject()
            .put("room_id", room.id).put("session_id", state.nextSessionId.incrementAndGet())
            .put("rtc_channel", room.channel).put("rtc_token", "rtc.${room.channel}.${user.userId}")
            .put("rtc_token_uid", user.userId).put("rtc_host_uid", room.hostRtcUid)
            .put("im_group_id", "room_${room.id}").put("im_app_key", state.imAppKey)
            .put("im_user_id", imUser).put("im_token", imToken(imUser, expiresAt))
            .put("token_expire_at", expiresAt).put("online_count", 10 + room.id % 90)
            .put("live_access", liveAccess(room))
    }

    private fun liveAccess(room: Room): JSONObject = JSONObject().put("access_mode", if (room.paid) "paid" else "free")
        .put("allowed", !room.paid).put("final_allowed", !room.paid).put("entitled", !room.paid)
        .put("reason", if (room.paid) "ticket_required" else "").put("next_action", if (room.paid) "purchase_ticket" else "none")

    /** im1.<base64url userId>.<expiresAtMillis>.<hex HMAC-SHA256("stub-im-secret", "appKey|userId|expiresAt")> */
    private fun imToken(imUser: String, expiresAt: Long): String =
        "im1." + Base64.getUrlEncoder().withoutPadding().encodeToString(imUser.toByteArray()) + ".$expiresAt." +
            hmacHex("stub-im-secret", "${state.imAppKey}|$imUser|$expiresAt")

    private fun upload(ex: HttpExchange) {
        val boundary = ex.requestHeaders.getFirst("Content-Type").orEmpty().substringAfter("boundary=", "").trim('"')
        if (boundary.isBlank()) return send(ex, 400, envelope(400, "multipart body required"))
        val parts = parseMultipart(ex.requestBody.readBytes(), boundary)
        val file = parts["file"] ?: return send(ex, 400, envelope(400, "file part required"))
        val purpose = parts["purpose"]?.second?.toString(Charsets.UTF_8) ?: "common"
        val path = "/uploads/$purpose/${UUID.randomUUID().toString().take(8)}-${file.first.ifBlank { "file" }}"
        state.uploads[path] = file.second
        send(ex, 200, ok(JSONObject().put("path", path).put("url", baseUrl + path).put("preview", baseUrl + path)
            .put("size", file.second.size).put("purpose", purpose)))
    }

    /** name -> (filename, bytes) of each part. */
    private fun parseMultipart(body: ByteArray, boundary: String): Map<String, Pair<String, ByteArray>> {
        val text = String(body, Charsets.ISO_8859_1)
        val result = HashMap<String, Pair<String, ByteArray>>()
        for (chunk in text.split("--$boundary")) {
            val headerEnd = chunk.indexOf("\r\n\r\n")
            if (headerEnd < 0) continue
            val headers = chunk.substring(0, headerEnd)
            val name = Regex("name=\"([^\"]*)\"").find(headers)?.groupValues?.get(1) ?: continue
            val filename = Regex("filename=\"([^\"]*)\"").find(headers)?.groupValues?.get(1).orEmpty()
            val content = chunk.substring(headerEnd + 4).removeSuffix("\r\n")
            result[name] = filename to content.toByteArray(Charsets.ISO_8859_1)
        }
        return result
    }

    /** A zip holding index.html and manifest.json: the page tells the native side it rendered. */
    private fun webPackage(): ByteArray {
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use { zip ->
            zip.putNextEntry(ZipEntry("index.html"))
            zip.write(INDEX_HTML.toByteArray())
            zip.closeEntry()
            zip.putNextEntry(ZipEntry("manifest.json"))
            zip.write(JSONObject().put("url", "index.html").put("version", state.packageVersion).toString().toByteArray())
            zip.closeEntry()
        }
        return out.toByteArray()
    }

    private fun readJson(ex: HttpExchange): JSONObject {
        val text = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        return if (text.isBlank()) JSONObject() else JSONObject(text)
    }

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.contains('=') }.associate {
            URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8")
        }

    private fun ok(data: JSONObject) = JSONObject().put("code", 0).put("message", "ok").put("data", data)

    private fun envelope(code: Int, message: String) = JSONObject().put("code", code).put("message", message)

    private fun send(ex: HttpExchange, status: Int, json: JSONObject) =
        sendBytes(ex, status, "application/json; charset=utf-8", json.toString().toByteArray())

    private fun sendBytes(ex: HttpExchange, status: Int, contentType: String, bytes: ByteArray) {
        ex.responseHeaders.set("Content-Type", contentType)
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    companion object {
        private val PNG_1X1: ByteArray = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg=="
        )

        private const val INDEX_HTML = """<!doctype html><html><head><meta charset="utf-8"><title>live</title></head>
<body><div id="app">live home</div><script>
window.NativeBridge && window.NativeBridge.postMessage(JSON.stringify({action:'live_pageRendered',params:{page:'home'},callbackId:'1'}));
</script></body></html>"""

        fun hmacHex(key: String, text: String): String {
            val mac = Mac.getInstance("HmacSHA256")
            mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
            return mac.doFinal(text.toByteArray()).joinToString("") { "%02x".format(it) }
        }

        /** Starts a server on the port given as the first argument (default 0) and prints its base URL. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = StubApiServer().start(args.firstOrNull()?.toIntOrNull() ?: 0)
            println("stub API server at ${server.baseUrl}")
        }
    }
}
