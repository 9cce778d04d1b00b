/*
 * Tests the live container itself without the Flutter plugin: LiveSDK is initialized directly
 * against a StubApiServer. A recorder callback turns page-level, secondary-page and tab-switch
 * notifications into strings in events. Containers open either as LiveContainerActivity from
 * createIntent or as a fragment from LiveSDK.createFragment added to a plain FragmentActivity.
 * post drives them by sending JSON action messages to the fragment's bridge, as the web page
 * would. tearDown destroys every built activity in controllers and clears containerRef, so each
 * test starts with the single container slot free.
 */
package com.zb.live.sdk

import android.view.View
import android.view.WindowManager
import androidx.fragment.app.FragmentActivity
import app.bridge.SdkRuntime
import com.zb.live.web.LiveGestureFrameLayout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper
import server.StubApiServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LiveContainerTest {
    private lateinit var server: StubApiServer
    private val controllers = mutableListOf<ActivityController<*>>()
    private val events = mutableListOf<String>()

    /**
     * Each callback appends a tagged string, so the tests filter events by prefix or suffix.
     */
    private val recorder = object : LiveContainerCallback {
        override fun onPageLevelChanged(level: LivePageLevel) { events += "level:$level" }
        override fun willEnterSecondary() { events += "willEnter" }
        override fun didEnterSecondary() { events += "didEnter" }
        override fun onHostTabSwitchRequested(direction: LiveTabDirection) { events += "tab:$direction" }
    }

    @Before
    fun setUp() {
        server = StubApiServer().start()
        System.setProperty("live.api_base_url", server.baseUrl)
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), LiveConfig("demo-app", "host-1", "demo-secret", debuggable = true))
        LiveSDK.setContainerCallback(recorder)
    }

    @After
    fun tearDown() {
        controllers.forEach { runCatching { it.pause().stop().destroy() } }
        LiveSDK.setContainerCallback(null)
        SdkRuntime.containerRef = null
        server.stop()
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    private fun post(fragment: LiveContainerFragment, action: String, params: JSONObject = JSONObject()) {
        // A message looks like
        // {"action":"live_setPanelOpen","params":{"open":true},"callbackId":"cb"};
        // roomEntryPhasesFollowThePreparedEntry reads the bridge's answer from the last JavaScript
        // evaluated in the WebView.
        fragment.bridge.postMessage(JSONObject().put("action", action).put("params", params).put("callbackId", "cb").toString())
        // Three idles let the bridge's posted handling run before the test checks its effect.
        repeat(3) { ShadowLooper.idleMainLooper() }
    }

    private fun openActivity(page: LivePage = LivePage.HOME): Pair<LiveContainerActivity, LiveContainerFragment> {
        val intent = LiveContainerActivity.createIntent(RuntimeEnvironment.getApplication(), LiveTheme.DARK, page)
        val controller = Robolectric.buildActivity(LiveContainerActivity::class.java, intent).setup()
        controllers += controller
        val activity = controller.get()
        // The activity hosts its fragment under the "live_container" tag.
        val fragment = activity.supportFragmentManager.findFragmentByTag("live_container") as LiveContainerFragment
        return activity to fragment
    }

    /** The entry of the downloaded web package loads with NativeBridge; back goes to the page, then closes. */
    @Test
    fun containerLoadsWebPackageEntryAndHandlesBack() {
        val (activity, fragment) = openActivity()
        val web = shadowOf(fragment.webView)
        // The entry URL is loaded asynchronously, so the test polls for up to 15 s.
        waitUntil("entry load") { web.lastLoadedUrl != null }
        val url = web.lastLoadedUrl
        assertTrue(url, url.startsWith("file://") && url.contains("index.html?theme=dark&nav=header_entries"))
        // The query string is cut off so that the file part of the URL can be checked on disk.
        assertTrue(File(url.removePrefix("file://").substringBefore('?')).isFile)
        assertSame(fragment.bridge, web.getJavascriptInterface("NativeBridge"))
        assertEquals(1L, fragment.bridge.versionInfo.h5VersionCode)
        assertSame(fragment, SdkRuntime.containerRef?.get())

        // The page takes the first back press; the second one it declines, so the activity closes.
        assertTrue(LiveSDK.handleBack())
        web.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        ShadowLooper.idleMainLooper()
        assertFalse(activity.isFinishing)
        // The second press goes through the activity's back dispatcher; the page answers "false",
        // so the activity finishes.
        activity.onBackPressedDispatcher.onBackPressed()
        web.lastEvaluatedJavascriptCallback.onReceiveValue("false")
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    /** FLAG_SECURE follows the page; page-level changes reach the container callback. */
    @Test
    fun screenCaptureAndPageLevelFollowThePage() {
        val (activity, fragment) = openActivity()
        // The lambda reads FLAG_SECURE from the window attributes each time it runs.
        val secure = { activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0 }
        assertFalse(secure())
        // The recharge page and a home page with roomVisible both keep FLAG_SECURE set; a plain
        // home page clears it.
        post(fragment, "live_setScreenCapturePage", JSONObject().put("page", "recharge"))
        assertTrue(secure())
        post(fragment, "live_setScreenCapturePage", JSONObject().put("page", "home").put("roomVisible", true))
        assertTrue(secure())
        post(fragment, "live_pageRendered", JSONObject().put("page", "show-detail"))
        post(fragment, "live_setScreenCapturePage", JSONObject().put("page", "home"))
        assertFalse(secure())
        // The test expects exactly these five level changes, in this order, over the posts above.
        assertEquals(
            listOf("PRIMARY", "SECONDARY", "PRIMARY", "SECONDARY", "PRIMARY").map { "level:$it" },
            events.filter { it.startsWith("level") },
        )
    }

    @Test
    fun rechargeActivityIsProtectedFromTheStart() {
        val (activity, _) = openActivity(LivePage.RECHARGE)
        // FLAG_SECURE is already set when the activity is created for the RECHARGE page, before
        // any page message.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
    }

    /** The page's container actions change the container. */
    @Test
    fun pageActionsChangeTheEmbeddedContainer() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controllers += controller
        val host = controller.get()
        val fragment = LiveSDK.createFragment(LiveTheme.DARK, LivePage.HOME, LiveEmbedMode.TOP_TABS) as LiveContainerFragment
        // commitNow attaches the fragment synchronously, so its view exists right after.
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        ShadowLooper.idleMainLooper()
        val root = fragment.requireView() as LiveGestureFrameLayout
        // At the embed's first page with no history the host handles back.
        assertFalse(LiveSDK.handleBack())

        post(fragment, "live_setPanelOpen", JSONObject().put("open", true))
        // An open panel must block both the pager and the WebView's pass-through.
        assertTrue(root.panelBlocksPager && fragment.webView.panelBlocksPassThrough)
        post(fragment, "live_setHorizontalGestureLock", JSONObject().put("locked", true))
        assertTrue(root.sdkOwnsHorizontalGesture)
        post(fragment, "live_setPanelOpen", JSONObject().put("open", false))

        post(fragment, "live_requestHostTabSwitch", JSONObject().put("direction", "next"))
        assertEquals(listOf("tab:NEXT"), events.filter { it.startsWith("tab") })

        post(fragment, "live_setFeedVisible", JSONObject().put("visible", false))
        assertFalse(fragment.feedSurfaceVisible)
        // Hiding the feed makes its pager INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, root.requireViewById<View>(R.id.live_feed_pager).visibility)

        // A secondary page: the host is told before and after; the tab switch is then refused.
        post(fragment, "live_prepareSecondary", JSONObject().put("page", "show-detail"))
        post(fragment, "live_pageRendered", JSONObject().put("page", "show-detail"))
        assertTrue(fragment.secondaryPresented)
        post(fragment, "live_requestHostTabSwitch", JSONObject().put("direction", "previous"))
        // events hold willEnter before didEnter, and the tab count stays at the single NEXT sent
        // earlier; back is now handled by the container.
        assertEquals(listOf("willEnter", "didEnter"), events.filter { it.endsWith("Enter") })
        assertEquals(1, events.count { it.startsWith("tab") })
        assertTrue(LiveSDK.handleBack())
    }

    /** The room-entry guard: a painted entry must be the prepared one; a cancelled one is gone. */
    @Test
    fun roomEntryPhasesFollowThePreparedEntry() {
        val (_, fragment) = openActivity()
        val web = shadowOf(fragment.webView)
        fun reply(action: String, entryId: String): Int {
            post(fragment, action, JSONObject().put("entryId", entryId))
            val script = web.lastEvaluatedJavascript
            // The three cuts strip the onNativeResponse( call around the reply and leave its JSON
            // object, whose code is returned.
            return JSONObject(script.substringAfter("onNativeResponse(").substringBeforeLast(");").removeSuffix(")")).getInt("code")
        }
        assertEquals(0, reply("live_prepareRoomEntry", "e1"))
        // e2 was never prepared, so painting it is refused with -1, while e1 matches the prepared
        // entry and gets 0.
        assertEquals(-1, reply("live_roomEntryPainted", "e2"))
        assertEquals(0, reply("live_roomEntryPainted", "e1"))
        assertEquals(0, reply("live_prepareRoomEntry", "e3"))
        assertEquals(0, reply("live_cancelRoomEntry", "e3"))
        // After e3 is cancelled, painting it is refused with -1.
        assertEquals(-1, reply("live_roomEntryPainted", "e3"))
    }

    /** A removed embed frees the single container slot, so another can be created. */
    @Test
    fun removedEmbedFreesTheContainerSlot() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        controllers += controller
        val fm = controller.get().supportFragmentManager
        val first = LiveSDK.createFragment(LiveTheme.DARK, LivePage.HOME)
        fm.beginTransaction().add(android.R.id.content, first).commitNow()
        // While the first fragment is attached, createFragment throws rather than returning, and
        // runCatching turns that into a failure result.
        assertTrue(runCatching { LiveSDK.createFragment(LiveTheme.DARK, LivePage.HOME) }.isFailure)
        fm.beginTransaction().remove(first).commitNow()
        assertNotNull(LiveSDK.createFragment(LiveTheme.DARK, LivePage.HOME))
    }
}
