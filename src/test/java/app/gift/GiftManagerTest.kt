/*
 * Drives GiftManager through the gift_preload, gift_play and gift_stop bridge actions, with the
 * gift files served by StubApiServer. setUp initializes LiveSDK against the server, takes the
 * runtime's GiftManager and gives it a FrameLayout container, and tearDown stops and clears it.
 * The tests read the manager's state (cache, active loads, queues, views, epoch) to check that
 * preloads follow priority and foreground, that plays queue and run one at a time, that stop
 * empties the queue and bumps the epoch, and that a failed download is skipped.
 */
package app.gift

import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import app.bridge.SdkRuntime
import com.tencent.qgame.animplayer.util.ScaleType
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import com.zb.live.web.LiveBridge
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import server.StubApiServer
import java.lang.ref.WeakReference
import java.util.concurrent.TimeUnit

/** gift_preload / gift_play / gift_stop through the bridge, files from the stub server. */
@RunWith(RobolectricTestRunner::class)
class GiftManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubApiServer
    private lateinit var webView: WebView
    private lateinit var bridge: LiveBridge
    private lateinit var gift: GiftManager
    private var nextId = 0

    @Before
    fun setUp() {
        server = StubApiServer().start(0)
        System.setProperty("live.api_base_url", server.baseUrl)
        LiveSDK.initialize(app, LiveConfig("gift-app", "host-2", "", true))
        webView = WebView(app)
        bridge = LiveBridge(webView)
        gift = SdkRuntime.gift
        // The container is set before any play so the manager has a parent in which to create its
        // views.
        gift.containerRef = WeakReference(FrameLayout(app))
    }

    @After
    fun tearDown() {
        gift.stopAndClear()
        server.stop()
        System.clearProperty("live.api_base_url")
    }

    private fun post(action: String, params: JSONObject): JSONObject {
        val id = "cb${++nextId}"
        bridge.postMessage(JSONObject().put("action", action).put("params", params).put("callbackId", id).toString())
        // Waits until the last evaluated script holds this callback id, then parses the JSON
        // between "onNativeResponse(" and the last ");".
        waitFor("reply to $action") { "\"callbackId\":\"$id\"" in shadowOf(webView).lastEvaluatedJavascript.orEmpty() }
        val script = shadowOf(webView).lastEvaluatedJavascript.orEmpty()
        return JSONObject(script.substringAfter("onNativeResponse(").substringBeforeLast(");"))
    }

    private fun waitFor(what: String, cond: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        // Each pass drains the main looper and sleeps 10 ms, failing after 20 seconds.
        while (!cond()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out: $what")
            ShadowLooper.idleMainLooper()
            Thread.sleep(10)
        }
    }

    /**
     * Trailing slashes are trimmed so that joining a path that starts with "/" does not give a
     * double slash.
     */
    private fun url(path: String) = server.baseUrl.trimEnd('/') + path

    @Test
    fun preloadThenPlaySvgaAndVapInTurn() {
        val svga = url("/static/gifts/rose.svga")
        val mp4 = url("/static/gifts/car.mp4")
        val preload = post("gift_preload", JSONObject().put("urls", JSONArray().put(svga)).put("priority", "event"))
        assertEquals(1, preload.getJSONObject("data").getInt("count"))
        // Waits until the file is cached and no load is still running.
        waitFor("preload") { gift.cache.isCached(svga) && gift.activeLoads == 0 }

        assertEquals(0, post("gift_play", JSONObject().put("url", svga)).getInt("code"))
        assertEquals(0, post("gift_play", JSONObject().put("url", mp4).put("full_screen", false)).getInt("code"))
        waitFor("svga playing") { gift.svgaView?.videoItem != null }
        assertEquals(View.VISIBLE, gift.svgaView!!.visibility)
        // The second play waits in pendingQueue while the SVGA is playing.
        assertEquals(1, gift.pendingQueue.size)

        // One loop later the SVGA finishes and the VAP one (not full screen) starts.
        ShadowLooper.idleMainLooper(1100, TimeUnit.MILLISECONDS)
        waitFor("vap playing") { gift.vapView?.visibility == View.VISIBLE && gift.currentRequest?.source == mp4 }
        assertEquals(View.GONE, gift.svgaView!!.visibility)
        // full_screen false plays the VAP scaled with FIT_CENTER.
        assertEquals(ScaleType.FIT_CENTER, gift.vapView!!.scaleType)
        waitFor("vap done") { !gift.playing }
        assertTrue(gift.cache.isCached(mp4))
        assertEquals(View.GONE, gift.vapView!!.visibility)
    }

    @Test
    fun visiblePreloadWaitsForForegroundUnlessRaisedToEvent() {
        val u = url("/static/gifts/heart.svga")
        // In the background a "visible" preload is only queued, not fetched.
        gift.foreground = false
        post("gift_preload", JSONObject().put("urls", JSONArray().put(u)).put("priority", "visible"))
        waitFor("queued") { u in gift.visibleQueue }
        assertFalse(gift.cache.isCached(u))

        // The same URL asked for by an event moves up a queue and is fetched at once.
        post("gift_preload", JSONObject().put("urls", JSONArray().put(u)).put("priority", "event"))
        waitFor("preloaded") { gift.cache.isCached(u) && gift.activeLoads == 0 }
        // Raising the URL to "event" fetches it and leaves visibleQueue empty.
        assertTrue(gift.visibleQueue.isEmpty())
    }

    @Test
    fun stopClearsTheQueue() {
        val svga = url("/static/gifts/a.svga")
        post("gift_play", JSONObject().put("url", svga))
        post("gift_play", JSONObject().put("url", url("/static/gifts/b.svga")))
        waitFor("playing") { gift.svgaView?.videoItem != null }
        // The epoch is read before stop, so the check below shows that stop raises it by exactly
        // one.
        val epoch = gift.epoch
        assertEquals(0, post("gift_stop", JSONObject()).getInt("code"))
        assertTrue(gift.pendingQueue.isEmpty())
        assertFalse(gift.playing)
        assertEquals(epoch + 1, gift.epoch)
        assertEquals(View.GONE, gift.svgaView!!.visibility)
    }

    @Test
    fun failedDownloadIsDroppedAndTheNextPlays() {
        // No file is served at this path, so the play fails and is dropped: the next gift plays
        // and the missing one is never cached.
        val missing = url("/missing/gone.svga")
        val next = url("/static/gifts/next.svga")
        post("gift_play", JSONObject().put("url", missing))
        post("gift_play", JSONObject().put("url", next))
        waitFor("next playing") { gift.currentRequest?.source == next && gift.svgaView?.videoItem != null }
        assertFalse(gift.cache.isCached(missing))
        assertNotNull(gift.svgaView)
    }
}
