/*
 * Drives LiveBridge end to end under Robolectric by posting action messages the way the page does
 * and reading each answer back from the last script the WebView evaluated. setUp points the SDK at
 * a per-test StubApiServer through the "live.api_base_url" property, runs validateNetwork and
 * initializes LiveSDK before building the WebView and bridge, so the bridge talks to that server.
 * The tests check reply codes per action: 0 for success, 400 for missing or invalid params, 404
 * for an unknown action and -1 for a refused URL. They also check side effects such as the
 * clipboard and the room-intent sequence kept in SdkRuntime.
 */
package app.bridge

import android.content.ClipboardManager
import android.content.Context
import android.webkit.WebView
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import com.welririx.live.flutter.validateNetwork
import com.zb.live.web.LiveBridge
import live.auth.AuthManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.StubApiServer
import java.io.File

/** Bridge actions as the page sends them through NativeBridge, answered by onNativeResponse. */
@RunWith(RobolectricTestRunner::class)
class LiveBridgeActionsTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubApiServer
    private lateinit var webView: WebView
    private lateinit var bridge: LiveBridge
    private var nextId = 0

    private companion object {
        /**
         * JUnit builds a new instance for each test, so the counter lives in the companion to keep
         * growing across tests instead of restarting at 0.
         */
        var runs = 0
    }

    @Before
    fun setUp() {
        server = StubApiServer().start(0)
        // The property is set before LiveSDK.initialize so the runtime is built against this
        // server. tearDown clears it so it does not carry over into other test classes.
        System.setProperty("live.api_base_url", server.baseUrl)
        validateNetwork()
        // A fresh app id each test, so the runtime is built against this test's server.
        LiveSDK.initialize(app, LiveConfig("bridge-app-${++runs}", "host-9", "", true))
        webView = WebView(app)
        bridge = LiveBridge(webView)
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("live.api_base_url")
    }

    /** Posts {action, params, callbackId} and returns the reply {callbackId, code, message, data}. */
    private fun post(action: String, params: JSONObject = JSONObject()): JSONObject {
        // A fresh callback id per call lets the poll below tell this reply apart from an earlier
        // reply that is still the last evaluated script.
        val id = "cb${++nextId}"
        bridge.postMessage(JSONObject().put("action", action).put("params", params).put("callbackId", id).toString())
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass drains the main looper so work posted there runs, checks the last script, then
        // sleeps 10 ms. It gives up with an AssertionError after 20 seconds.
        while (System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            val script = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
            if ("\"callbackId\":\"$id\"" in script) {
                // The reply arrives as onNativeResponse(<json>); keeping the text after the first
                // "onNativeResponse(" and before the last ");" leaves just the JSON object.
                return JSONObject(script.substringAfter("onNativeResponse(").substringBeforeLast(");"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no reply to $action")
    }

    private fun JSONObject.code() = getInt("code")

    @Test
    fun accountAndSystemActions() {
        assertEquals("1.0.0", post("runtime_getVersion").getJSONObject("data").getString("sdkVersion"))
        val session = post("auth_getSession")
        assertEquals(0, session.code())
        assertTrue(session.getJSONObject("data").getString("deviceId").isNotBlank())

        val http = post("http_request", JSONObject().put("path", AuthManager.WALLET_PATH))
        assertEquals(200, http.getJSONObject("data").getInt("httpStatus"))
        // The wallet body is passed through nested: data.body is the server's JSON, whose own data
        // holds the diamond balance.
        assertEquals(1_000L, http.getJSONObject("data").getJSONObject("body").getJSONObject("data").getLong("diamond"))
        // With no params, post sends an empty object, so a missing path is answered with 400.
        assertEquals(400, post("http_request").code())

        val file = File(app.cacheDir, "avatar.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        val upload = post("media_upload", JSONObject().put("path", file.path).put("purpose", "avatar"))
        assertEquals(0, upload.code())
        assertTrue(upload.getJSONObject("data").getString("path").isNotBlank())
        // An unknown purpose is refused by message text, while a call with no path at all gets 400
        // below.
        assertEquals("unsupported upload purpose", post("media_upload", JSONObject().put("path", file.path).put("purpose", "x")).getString("message"))
        assertEquals(400, post("media_upload").code())

        assertEquals(0, post("system_copyText", JSONObject().put("text", "hello")).code())
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals("hello", clip.getItemAt(0).text.toString())
        // The 5-character text above is copied, but a 4097-character text is refused with 400.
        assertEquals(400, post("system_copyText", JSONObject().put("text", "x".repeat(4097))).code())

        // No picker is installed without a container: the reply is an empty pick.
        assertEquals("", post("user_pickImage").getJSONObject("data").getString("path"))
        // An ftp URL is refused with -1, while the https URL below returns 0.
        assertEquals(-1, post("live_openUrl", JSONObject().put("url", "ftp://example.test/a")).code())
        assertEquals(0, post("live_openUrl", JSONObject().put("url", "https://example.test/a")).code())
        val pay = post("pay_openH5", JSONObject().put("pay_url", "https://pay.example.test/o/1"))
        assertEquals("https://pay.example.test/o/1", pay.getJSONObject("data").getString("url"))
        assertEquals(400, post("pay_openH5").code())
        assertEquals(0, post("app_close").code())
    }

    @Test
    fun roomTicketsAndCancelsAreOrderedByOneSequence() {
        // Ticket and cancel state is keyed by the current generation, so every lookup below reads
        // the same slot.
        val generation = SdkRuntime.generation.get()
        val first = SdkRuntime.createRoomTicket("r1")
        assertEquals(first, SdkRuntime.sessionState.getRoomRequest(generation)!!.ticket)
        // A cancel draws a newer sequence than the ticket, so it clears the intent.
        SdkRuntime.cancelRoomIntent("r1")
        assertEquals(null, SdkRuntime.sessionState.getRoomRequest(generation))
        val second = SdkRuntime.createRoomTicket("r2")
        // joinVersion keeps rising across tickets with the cancel in between, so a later ticket
        // always outranks an earlier one.
        assertTrue(second.joinVersion > first.joinVersion)
        assertEquals("r2", SdkRuntime.sessionState.getRoomRequest(generation)!!.ticket.businessRoomId)
        // The bridge's IM join for a room goes on only while that room's intent is current.
        assertTrue(BridgeDispatcher().isRoomIntentCurrent("r2"))
        assertEquals(false, BridgeDispatcher().isRoomIntentCurrent("r1"))
    }

    @Test
    fun traceMetricsImAndUnknownActions() {
        assertEquals(0, post("metrics_track", JSONObject().put("name", "tap").put("props", JSONObject().put("k", 1))).code())
        assertEquals(0, post("metrics_flush").code())
        assertEquals("ok", post("live_feedAcceptTrace", JSONObject().put("event", "e")).getString("message"))

        assertEquals(400, post("live_firstRechargePromptDismissal").code())
        // For viewer v1 the flag reads false until a request with dismiss=true sets it, and the
        // reply then returns true.
        assertEquals(false, post("live_firstRechargePromptDismissal", JSONObject().put("viewerId", "v1")).getJSONObject("data").getBoolean("dismissed"))
        assertEquals(true, post("live_firstRechargePromptDismissal", JSONObject().put("viewerId", "v1").put("dismiss", true)).getJSONObject("data").getBoolean("dismissed"))

        val im = post("im_connectExisting")
        assertEquals(0, im.code())
        assertTrue(im.getJSONObject("data").has("accountState"))

        val unknown = post("no_such_action")
        assertEquals(404, unknown.code())
        assertEquals("unknown action: no_such_action", unknown.getString("message"))
    }
}
