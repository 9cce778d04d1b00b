package com.zb.live.sdk.feed

import android.os.Looper
import android.view.View
import android.widget.ImageView
import app.bridge.SdkRuntime
import app.live.fallback.BridgeCallback
import app.rtc.FeedState
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerActivity
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LivePage
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.R
import com.zb.live.sdk.container.LiveContainerMode
import com.zb.live.sdk.container.LiveOverlayState
import com.zb.live.sdk.container.LiveRoomCoordinator
import io.agora.rtc2.RtcConnection
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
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
import java.util.concurrent.TimeUnit

/** The native feed under the container: recommend pool, room enter/leave, access masks. */
@RunWith(RobolectricTestRunner::class)
class LiveFeedFlowTest {
    private lateinit var server: StubApiServer
    private lateinit var controller: ActivityController<LiveContainerActivity>
    private lateinit var fragment: LiveContainerFragment
    private var nextId = 0

    @Before
    fun setUp() {
        server = StubApiServer().start()
        System.setProperty("live.api_base_url", server.baseUrl)
        // A new host per test: an equal config would reuse the runtime routed to the previous server.
        LiveSDK.initialize(RuntimeEnvironment.getApplication(), LiveConfig("demo-app", "host-feed-${System.nanoTime()}", "demo-secret", debuggable = true))
        val intent = LiveContainerActivity.createIntent(RuntimeEnvironment.getApplication(), LiveTheme.DARK, LivePage.HOME)
        controller = Robolectric.buildActivity(LiveContainerActivity::class.java, intent).setup()
        fragment = controller.get().supportFragmentManager.findFragmentByTag("live_container") as LiveContainerFragment
        waitUntil("recommend pool loaded") { fragment.latestRecommendLoadEvent != null }
    }

    @After
    fun tearDown() {
        runCatching { controller.pause().stop().destroy() }
        SdkRuntime.containerRef = null
        server.stop()
        System.clearProperty("live.api_base_url")
    }

    private fun waitUntil(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 60_000
        while (!condition()) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for $what" }
            // The clock moves with the wait, so delayed main-thread work (debounces, preloads) runs.
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    /** Posts a bridge message as the page does and returns the reply's data (code must be 0). */
    private fun post(action: String, params: JSONObject = JSONObject()): JSONObject {
        val id = "feed${++nextId}"
        fragment.bridge.postMessage(JSONObject().put("action", action).put("params", params).put("callbackId", id).toString())
        val web = shadowOf(fragment.webView)
        val looper = shadowOf(Looper.getMainLooper())
        var reply: JSONObject? = null
        val deadline = System.currentTimeMillis() + 60_000
        // One main-thread task at a time: later scripts (events) would replace the reply's.
        while (reply == null) {
            check(System.currentTimeMillis() < deadline) { "timed out waiting for reply to $action" }
            val script = web.lastEvaluatedJavascript.orEmpty()
            if ("\"callbackId\":\"$id\"" in script) {
                reply = JSONObject(script.substringAfter("onNativeResponse(").substringBeforeLast(");"))
            } else if (looper.isIdle) {
                Thread.sleep(10)
            } else {
                looper.runOneTask()
            }
        }
        assertEquals(reply.toString(), 0, reply!!.optInt("code"))
        return reply!!.optJSONObject("data") ?: JSONObject()
    }

    private val coordinator: LiveRoomCoordinator get() = SdkRuntime.roomCoordinator!!
    private val feed: LiveFeedController get() = coordinator.feed

    /** The recommend pool fills the pager, the centre room settles, paging appends the next page. */
    @Test
    fun recommendPoolLoadsSettlesAndPages() {
        val (event, data) = fragment.latestRecommendLoadEvent!!
        assertEquals("live_feed_rooms_loaded", event)
        assertEquals(15, (data["rooms"] as List<*>).size)
        assertEquals(true, data["hasMore"])
        assertEquals("1001", feed.currentRoomOrNull()?.roomId)
        assertEquals("1001", (feed.pager.getChildAt(1) as LiveFeedSlotView).boundRoomId())

        // Settling within five rooms of the end loads page 2 (rooms 1016..1030).
        feed.settleOnIndex(12, feed.rooms[12])
        waitUntil("page 2 appended") { feed.roomIdsSnapshot().size == 30 }
        assertEquals("1030", feed.roomIdsSnapshot().last())
        assertEquals(2, feed.poolPage)

        // live_feed_refresh reloads page 1 and keeps the user on the same room.
        val before = fragment.latestRecommendLoadEvent
        post("live_feed_refresh")
        waitUntil("refreshed") { fragment.latestRecommendLoadEvent !== before }
        assertEquals(15, feed.roomIdsSnapshot().size)
        assertEquals("1013", feed.currentRoomOrNull()?.roomId)
    }

    /** A pool from JS replaces the feed; back on recommend its page and token return. */
    @Test
    fun restoringRecommendBringsBackItsPagingState() {
        val rooms = org.json.JSONArray()
            .put(JSONObject().put("room_id", 1021).put("rtc_channel", "live_1021"))
            .put(JSONObject().put("room_id", 1022).put("rtc_channel", "live_1022"))
        post("live_applyFeedPool", JSONObject().put("startRoomId", "1022").put("feedContext", "discover_feed").put("rooms", rooms).put("page", 3).put("hasMore", true))
        waitUntil("pool applied") { feed.navContext() == FeedNavContext.DISCOVER_FEED }
        assertEquals(3, feed.poolPage)

        post("live_restoreRecommendFeed")
        waitUntil("recommend restored") { feed.navContext() == FeedNavContext.RECOMMEND }
        assertEquals(15, feed.roomIdsSnapshot().size)
        assertEquals(1, feed.poolPage)
        assertEquals("pool-1", feed.poolToken)
    }

    /** seamlessEnter enters the room (ROOM mode with a session), exitToFeed returns to FEED. */
    @Test
    fun seamlessEnterEntersRoomAndExitReturnsToFeed() {
        post("live_seamlessEnter", JSONObject().put("roomId", "1002").put("preferCurrentPool", true))
        waitUntil("room entered") { coordinator.snapshot().session?.roomId == "1002" }
        val state = post("live_getContainerState")
        assertEquals("ROOM", state.getString("mode"))
        assertEquals("1002", state.getString("roomId"))
        assertEquals("1002", feed.currentRoomOrNull()?.roomId)

        // In ROOM mode a switch moves the pager and enters the next room.
        post("live_switchRoom", JSONObject().put("delta", 1))
        waitUntil("switched room") { coordinator.snapshot().session?.roomId == "1003" }
        assertEquals("1003", feed.currentRoomOrNull()?.roomId)

        post("live_exitToFeed", JSONObject().put("keepPlayback", true))
        waitUntil("back in feed") { coordinator.snapshot().mode == LiveContainerMode.FEED }
        assertEquals(null, coordinator.snapshot().session)
    }

    /** An enter by id that a newer enter overtakes during its lookup leaves the pager and pool alone. */
    @Test
    fun staleEnterByIdLeavesPagerAndPool() {
        // The lookup pages the pool for 1020 while the user enters the room on screen.
        coordinator.seamlessEnterRoom("1020", null, null, 1, false, true, 1, BridgeCallback(fragment.bridge, "stale1"))
        coordinator.enterCurrentFeedRoom()
        waitUntil("room entered, page 2 looked up") { coordinator.snapshot().session?.roomId == "1001" && feed.roomIdsSnapshot().size == 30 }
        assertEquals("1001", feed.currentRoomOrNull()?.roomId)

        post("live_exitToFeed", JSONObject().put("keepPlayback", true))
        waitUntil("back in feed") { coordinator.snapshot().mode == LiveContainerMode.FEED }
        // A given pool is not applied either.
        coordinator.seamlessEnterRoom("2001", FeedNavContext.DISCOVER_FEED, listOf(LiveFeedRoom(roomId = "2001")), 1, false, true, 0, BridgeCallback(fragment.bridge, "stale2"))
        coordinator.enterCurrentFeedRoom()
        waitUntil("room entered again") { coordinator.snapshot().session?.roomId == "1001" }
        assertEquals(FeedNavContext.RECOMMEND, feed.navContext())
        assertEquals(null, feed.findRoomById("2001"))
    }

    /** A room that closed after the list loaded answers 6002; the feed marks it closed. */
    @Test
    fun enteringClosedRoomMarksItClosed() {
        server.state.rooms.first { it.id == 1003L }.live = false
        assertTrue(feed.findRoomById("1003")!!.isLive)
        post("live_seamlessEnter", JSONObject().put("roomId", "1003").put("preferCurrentPool", true))
        waitUntil("enter failed") { coordinator.snapshot().overlay == LiveOverlayState.ERROR }
        assertEquals(LiveContainerMode.ROOM, coordinator.snapshot().mode)
        assertFalse(feed.findRoomById("1003")!!.isLive)
        assertEquals("1003", feed.currentRoomOrNull()?.roomId)
    }

    /** A paid room of the stub (ticket show, no entitlement) enters masked and muted; a free one plays. */
    @Test
    fun paidRoomStaysMaskedWithoutEntitlement() {
        assertEquals(TICKET_SHOW_RUNNING, feed.findRoomById("1006")!!.ticketShowStatus)
        post("live_seamlessEnter", JSONObject().put("roomId", "1006").put("preferCurrentPool", true))
        waitUntil("paid room entered") { coordinator.snapshot().session?.roomId == "1006" }
        ShadowLooper.idleMainLooper()
        val center = feed.pager.getChildAt(1) as LiveFeedSlotView
        assertEquals("1006", center.boundRoomId())
        assertEquals(View.VISIBLE, center.findViewById<ImageView>(R.id.img_cover)!!.visibility)
        assertTrue(feed.isAppLiveAccessGuardRequired())
        // A guarded room without access or verification keeps its cover.
        assertFalse(AppLiveAccessRevealPolicy.mayReveal(false, false, false))
        assertTrue(SdkRuntime.rtc.isVideoMasked())
        assertEquals("1006", SdkRuntime.rtc.appAccessMutedRoom)

        post("live_switchRoom", JSONObject().put("delta", -1))
        waitUntil("free room entered") { coordinator.snapshot().session?.roomId == "1005" }
        ShadowLooper.idleMainLooper()
        assertFalse(feed.isAppLiveAccessGuardRequired())
        assertFalse(SdkRuntime.rtc.isVideoMasked())
        assertNotEquals("1005", SdkRuntime.rtc.appAccessMutedRoom)
    }

    /** A room left waiting for a dual join is joined when previewed while another room streams. */
    @Test
    fun previewJoinsRoomThatWaitedForDualJoin() {
        waitUntil("centre room streaming") { SdkRuntime.rtc.isCurrentRoom("1001") }
        val room = feed.findRoomById("1002")!!
        val texture = feed.pager.slotTexture(2)
        SdkRuntime.rtc.exChannels.rooms["1002"] = FeedState("1002", room.rtcChannel, RtcConnection(room.rtcChannel, 1), room.hostUid, 1)
        feed.player.playPreview(room, texture)
        SdkRuntime.rtc.exChannels.rooms.remove("1002")
        feed.player.playPreview(room, texture)
        waitUntil("previewed room joined") { SdkRuntime.rtc.currentRoomId == "1002" }
    }
}
