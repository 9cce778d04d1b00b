/*
 * Exercises the live SDK plugin through its method and event channels as Dart would, against a
 * StubApiServer whose URL reaches the SDK through the live.api_base_url system property. send and
 * call dispatch encoded method calls and decode the replies, turning error envelopes into
 * FlutterException values. idleUntil pumps the main looper while asynchronous HTTP answers arrive.
 * The DartListener keeps every non-null event-channel message in events, which the container test
 * filters once Dart has sent listen.
 */
package com.welririx.live.flutter

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import app.bridge.SdkRuntime
import com.views.wyaw.MainActivity
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveSDK
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowLooper
import server.StubApiServer

/** Robolectric's default network as a validated internet network, so HTTP calls need not wait. */
fun validateNetwork() {
    // Gives the active network the internet and validated capabilities on the connectivity shadow;
    // LiveContainerLaunchTest calls it too.
    val manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)!!
    shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    })
}

/** The live plugin as the Dart side reaches it: channel welririx_live_sdk of the started app. */
@RunWith(RobolectricTestRunner::class)
class WelririxLiveSdkPluginTest {
    private val codec = StandardMethodCodec.INSTANCE
    private lateinit var server: StubApiServer
    private lateinit var dart: DartExecutor
    private lateinit var activity: MainActivity
    private val events = mutableListOf<Any?>()

    @Before
    fun setUp() {
        server = StubApiServer().start(0)
        // Set before MainActivity is built and cleared in tearDown, so the property does not carry
        // into other test classes in the same JVM.
        System.setProperty("live.api_base_url", server.baseUrl)
        validateNetwork()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        dart = activity.flutterEngine!!.dartExecutor
        dart.dartListener = DartExecutor.DartListener { channel, message, _ ->
            if (channel == EVENTS && message != null) events += codec.decodeEnvelope(message)
        }
    }

    @After
    fun tearDown() {
        server.stop()
        System.clearProperty("live.api_base_url")
    }

    private fun send(method: String, args: Any?, channel: String, onReply: (Any?) -> Unit) =
        dart.dispatch(channel, codec.encodeMethodCall(MethodCall(method, args))) { reply ->
            onReply(reply?.let { runCatching { codec.decodeEnvelope(it) }.getOrElse { it } })
        }

    /** The reply (a FlutterException for an error reply), waiting for asynchronous answers. */
    private fun call(method: String, args: Any? = null, channel: String = METHODS): Any? {
        // NONE, compared by identity, marks "no reply yet", because null is itself a valid reply.
        var reply: Any? = NONE
        send(method, args, channel) { reply = it }
        idleUntil { reply !== NONE }
        return reply
    }

    private fun idleUntil(done: () -> Boolean) {
        // Unlike the helpers in the other test classes, this one does not fail at its 20 s
        // deadline; it just returns, so call hands back NONE and the caller's assertion fails
        // instead.
        val deadline = System.currentTimeMillis() + 20_000
        while (!done() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    private fun modeEvents() = events.filter { (it as Map<*, *>)["event"] == "modeChanged" }

    private fun initArgs(appId: String = "demo-app") =
        mapOf("appId" to appId, "hostUid" to "host-1", "appSecret" to "demo-secret", "debuggable" to true)

    @Test
    fun initializeBuildsTheRuntimeAndProbesTheWallet() {
        // Without appId the call is rejected with LIVE_INVALID_ARGS.
        assertEquals("LIVE_INVALID_ARGS", (call("initialize", mapOf("hostUid" to "host-1")) as FlutterException).code)

        // A second initialize while the first still waits for its wallet probe is refused.
        var first: Any? = NONE
        var second: Any? = NONE
        // Both calls are dispatched before the looper idles, so the second one arrives while the
        // first is still pending.
        send("initialize", initArgs(), METHODS) { first = it }
        send("initialize", initArgs(), METHODS) { second = it }
        idleUntil { first !== NONE && second !== NONE }
        assertEquals("LIVE_BUSY", (second as FlutterException).code)
        assertEquals(mapOf("success" to true, "error" to null), first)
        assertNotNull(SdkRuntime.domainRouterOrNull)
        assertNotNull(SdkRuntime.sessionState.getManager(SdkRuntime.generation.get()))
        assertTrue(SdkRuntime.tokenStore.accessToken.isNotBlank())

        // The session is ready and the wallet is the stub server's.
        assertEquals(true, call("isAuthReady"))
        assertEquals(true, call("ensureAuthReady"))
        // The wallet is read from the stub server's user records at call time, so values changed
        // here must show up in the reply.
        server.state.users.values.forEach { it.diamond = 1234L; it.diamondDebt = 5L }
        val wallet = call("getWalletBalance") as Map<*, *>
        assertEquals(0, wallet["code"])
        assertEquals(1234L, (wallet["diamond"] as Number).toLong())
        assertEquals(5L, (wallet["diamondDebt"] as Number).toLong())

        // A failed fetch is answered as a failure, not as an empty wallet.
        server.stop()
        assertEquals("LIVE_WALLET_FAILED", (call("getWalletBalance") as FlutterException).code)
    }

    @Test
    fun statusQueriesCloseAndContainerEvents() {
        // Another app than the first test's, so the runtime is built afresh against this server.
        assertEquals(mapOf("success" to true, "error" to null), call("initialize", initArgs("app-2")))
        assertEquals(true, call("isInitialized"))
        assertEquals(true, call("isS3Configured"))
        assertEquals(true, call("isFileUploadAvailable"))
        assertEquals(true, call("setTabVisible", mapOf("visible" to true)))
        // No container is open: back is not handled and diagnostics find no tab view.
        assertEquals(false, call("handleBack"))
        assertEquals(mapOf("isInitialized" to true, "hasContainer" to false), call("tabViewDiagnostics"))
        assertEquals(null, call("close"))

        // Once Dart listens, the container's callbacks become events; a room enter changes the mode.
        call("listen", null, EVENTS)
        assertEquals(null, call("open"))
        // The intent that open started is built into a real container activity, whose fragment is
        // looked up under the "live_container" tag.
        val container = Robolectric.buildActivity(LiveContainerActivity::class.java, shadowOf(activity).nextStartedActivity).setup()
        val fragment = container.get().supportFragmentManager.findFragmentByTag("live_container") as LiveContainerFragment
        idleUntil { fragment.latestRecommendLoadEvent != null }
        SdkRuntime.roomCoordinator!!.enterCurrentFeedRoom()
        idleUntil { modeEvents().isNotEmpty() }
        assertEquals(listOf(mapOf("type" to "onModeChanged", "event" to "modeChanged", "mode" to "ROOM")), modeEvents())
        SdkRuntime.containerCallback!!.onRequestClose()
        // Events arrive asynchronously, so the test waits until requestClose is the latest one.
        idleUntil { events.last() == mapOf("type" to "onRequestClose", "event" to "requestClose") }
        assertEquals(mapOf("type" to "onRequestClose", "event" to "requestClose"), events.last())
        container.pause().stop().destroy()
        // Cancelling the event stream is expected to clear the container callback while LiveSDK
        // stays initialized.
        call("cancel", null, EVENTS)
        assertEquals(null, SdkRuntime.containerCallback)
        assertTrue(LiveSDK.isInitialized())
    }

    private companion object {
        const val METHODS = "welririx_live_sdk"
        const val EVENTS = "welririx_live_sdk/events"
        /**
         * A fresh object, so no decoded reply can be identical to it.
         */
        val NONE = Any()
    }
}
