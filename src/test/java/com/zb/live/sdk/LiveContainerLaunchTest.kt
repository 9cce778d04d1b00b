/*
 * Checks how the live plugin launches its containers. The full-screen activity starts through the
 * open and openRecharge calls, and the embedded fragment through the welririx_live_sdk/tab
 * platform view. Only one container is allowed at a time. setUp resets LiveSDK's initialized flag
 * and SdkRuntime.containerRef, points the SDK at a fresh StubApiServer and adds the plugin to the
 * engine; tearDown destroys every container activity the test built. call dispatches one method
 * call and pumps the main looper until the reply arrives or 20 s pass.
 */
package com.zb.live.sdk

import android.view.ViewGroup
import app.bridge.SdkRuntime
import com.views.wyaw.MainActivity
import com.welririx.live.flutter.WelririxLiveSdkPlugin
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import server.StubApiServer

/** The full-screen and the embedded container, through the plugin's channel and its tab platform view. */
@RunWith(RobolectricTestRunner::class)
class LiveContainerLaunchTest {
    private lateinit var server: StubApiServer
    private lateinit var activity: MainActivity
    private val containers = mutableListOf<ActivityController<*>>()

    @Before
    fun setUp() {
        server = StubApiServer().start()
        System.setProperty("live.api_base_url", server.baseUrl)
        com.welririx.live.flutter.validateNetwork()
        // LiveSDK is process-wide: start each test uninitialized.
        LiveSDK::class.java.getDeclaredField("initialized").apply { isAccessible = true }.setBoolean(null, false)
        SdkRuntime.containerRef = null
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The registrant may already hold it; the engine keeps one instance a class.
        activity.flutterEngine!!.plugins.add(WelririxLiveSdkPlugin())
    }

    @After
    fun tearDown() {
        // runCatching keeps one failing teardown from skipping the others and the server stop.
        containers.forEach { runCatching { it.pause().stop().destroy() } }
        SdkRuntime.containerRef = null
        server.stop()
    }

    /** The reply of one method call: its value, or the FlutterException of an error reply. */
    private fun call(method: String, args: Any? = null): Any? {
        val codec = StandardMethodCodec.INSTANCE
        var reply: Any? = null
        var done = false
        activity.flutterEngine!!.dartExecutor.dispatch("welririx_live_sdk", codec.encodeMethodCall(MethodCall(method, args))) {
            // A null reply, meaning no handler answered, raises an IllegalStateException that
            // names the method instead of yielding null; error envelopes are kept as their
            // FlutterException.
            reply = try { codec.decodeEnvelope(checkNotNull(it) { "$method not implemented" }) } catch (e: FlutterException) { e }
            done = true
        }
        val deadline = System.currentTimeMillis() + 20_000
        while (!done) {
            // check fails the test with the method name once 20 s pass without a reply.
            check(System.currentTimeMillis() < deadline) { "no reply to $method" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return reply
    }

    private fun initialize() {
        val result = call("initialize", mapOf("appId" to "demo-app", "hostUid" to "host-1", "appSecret" to "demo-secret"))
        assertEquals(true, (result as Map<*, *>)["success"])
    }

    @Test
    fun openStartsTheContainerActivityOnce() {
        // Before initialize, open is refused with LIVE_NOT_INITIALIZED.
        assertEquals("LIVE_NOT_INITIALIZED", (call("open") as FlutterException).code)
        initialize()

        assertNull(call("open", mapOf("theme" to "light")))
        val intent = shadowOf(activity).nextStartedActivity
        // The light theme selects LiveContainerLightActivity.
        assertEquals(LiveContainerLightActivity::class.java.name, intent.component!!.className)
        // The started container claims the single slot; a second open is ignored.
        containers += Robolectric.buildActivity(LiveContainerLightActivity::class.java, intent).setup()
        assertNull(call("open"))
        assertNull(shadowOf(activity).nextStartedActivity)
        // Destroying the first container frees the slot, so openRecharge can start another one.
        containers.removeAt(0).pause().stop().destroy()

        assertNull(call("openRecharge", mapOf("theme" to "dark")))
        val recharge = shadowOf(activity).nextStartedActivity
        assertEquals(LiveContainerActivity::class.java.name, recharge.component!!.className)
        // The dark theme selects LiveContainerActivity, and the page travels in the extra_page
        // string extra.
        assertEquals("RECHARGE", recharge.getStringExtra("extra_page"))
    }

    @Test
    fun tabViewMountsTheFragmentAndDisposeFreesTheSlot() {
        initialize()
        // Dart listens on the event channel; page-level changes of the tab's page arrive there.
        val events = mutableListOf<Any?>()
        val codec = StandardMethodCodec.INSTANCE
        val dart = activity.flutterEngine!!.dartExecutor
        dart.dartListener = io.flutter.embedding.engine.dart.DartExecutor.DartListener { channel, message, _ ->
            if (channel == "welririx_live_sdk/events" && message != null) events += codec.decodeEnvelope(message)
        }
        // listen is sent before the page message so that the pageLevelChanged event is delivered
        // to the listener above.
        dart.dispatch("welririx_live_sdk/events", codec.encodeMethodCall(MethodCall("listen", null))) {}
        val registry = activity.flutterEngine!!.platformViewRegistry
        val content = activity.requireViewById<ViewGroup>(android.R.id.content)
        // The view id becomes part of the fragment tag, so id 1 gives "welririx_live_tab_1".
        val first = registry.createView("welririx_live_sdk/tab", activity, 1, mapOf("theme" to "dark"))
        content.addView(first.view)
        // Several idles let the work the view posts to the main looper run before the fragment is
        // looked up.
        repeat(5) { ShadowLooper.idleMainLooper() }
        val fragment = activity.supportFragmentManager.findFragmentByTag("welririx_live_tab_1")
        assertTrue(fragment is LiveContainerFragment && fragment.view?.parent === first.view)
        // While the tab holds the container slot, a full-screen open is refused with
        // LIVE_CONTAINER_BUSY.
        assertEquals("LIVE_CONTAINER_BUSY", (call("open") as FlutterException).code)
        fragment as LiveContainerFragment
        // A rendered recharge page is expected to raise the page level to SECONDARY on the event
        // channel.
        fragment.bridge.postMessage("""{"action":"live_pageRendered","params":{"page":"recharge"}}""")
        repeat(3) { ShadowLooper.idleMainLooper() }
        assertEquals("SECONDARY", events.filterIsInstance<Map<*, *>>().last { it["event"] == "pageLevelChanged" }["level"])

        // Disposing the first view must remove its fragment and free the slot, so view id 2 can
        // mount "welririx_live_tab_2".
        first.dispose()
        content.removeView(first.view)
        val second = registry.createView("welririx_live_sdk/tab", activity, 2, mapOf("theme" to "dark"))
        content.addView(second.view)
        repeat(5) { ShadowLooper.idleMainLooper() }
        assertNull(activity.supportFragmentManager.findFragmentByTag("welririx_live_tab_1"))
        assertNotNull(activity.supportFragmentManager.findFragmentByTag("welririx_live_tab_2"))
    }
}
