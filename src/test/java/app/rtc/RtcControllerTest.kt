/*
 * Exercises the runtime's RtcController against LocalRtcCloud: joining and switching rooms,
 * preloading a neighbour on an extra channel and promoting it, muting audio, masking video from
 * two sources, leaving, and dropping stale joins and callbacks. setUp initializes LiveSDK against
 * a StubApiServer, resets the cloud and hooks the log and first-frame sinks that the tests assert
 * on. Each test publishes a uid on a channel before joining so that a first frame can arrive.
 */
package app.rtc

import android.view.TextureView
import app.bridge.SdkRuntime
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveSDK
import io.agora.rtc2.LocalRtcCloud
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import server.StubApiServer

/** The runtime's RTC controller against the in-process RTC cloud stand-in. */
@RunWith(RobolectricTestRunner::class)
class RtcControllerTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var server: StubApiServer
    private lateinit var rtc: RtcController
    private val logs = ArrayList<String>()
    private val frames = ArrayList<Int>()

    @Before
    fun setUp() {
        server = StubApiServer().start(0)
        System.setProperty("live.api_base_url", server.baseUrl)
        LiveSDK.initialize(app, LiveConfig("rtc-app", "host-1", "", true))
        LocalRtcCloud.reset()
        rtc = SdkRuntime.rtc
        rtc.logSink = { logs += it }
        rtc.onFirstFrame = { uid, _ -> frames += uid }
    }

    @After
    fun tearDown() {
        FlagLambda(rtc, true, 3).invoke()
        server.stop()
        System.clearProperty("live.api_base_url")
    }

    /**
     * Drains the main looper five times, so work that posts further work on the main looper gets
     * to run.
     */
    private fun idle() = repeat(5) { ShadowLooper.idleMainLooper() }

    private fun join(roomId: String, channel: String, hostUid: Int, view: TextureView) {
        // The texture is set before scheduleJoin, and the join binds it to the host uid, as
        // boundView confirms.
        rtc.sharedTexture = view
        rtc.scheduleJoin(7, hostUid, roomId, channel, "tok-$channel", APP_ID)
        idle()
    }

    @Test
    fun joinSwitchPreloadPromoteMuteMaskLeave() {
        LocalRtcCloud.publish("ch-1", 501)
        val first = TextureView(app)
        join("r1", "ch-1", 501, first)
        assertTrue(rtc.engineReady)
        assertTrue(rtc.isCurrentRoom("r1"))
        // Exactly one first frame has arrived, for host 501.
        assertEquals(listOf(501), frames)
        assertSame(first, LocalRtcCloud.boundView("ch-1", 501))

        // Switching leaves ch-1 first; the join waits for the leave and then goes ahead.
        LocalRtcCloud.publish("ch-2", 502)
        val second = TextureView(app)
        join("r2", "ch-2", 502, second)
        assertTrue(rtc.isCurrentRoom("r2"))
        assertEquals(listOf(501, 502), frames)
        assertSame(second, LocalRtcCloud.boundView("ch-2", 502))

        // A neighbour preloads on an Ex channel, shows its frame, and is promoted to primary.
        LocalRtcCloud.publish("ch-3", 503)
        val neighbour = TextureView(app)
        rtc.runOnMain(DualJoinTask(rtc, "r3", neighbour, APP_ID, 7, "ch-3", "tok-3", 503))
        idle()
        assertTrue(rtc.hasExConnection("r3"))
        assertTrue(rtc.exChannels.isRoomRenderable("r3"))
        assertSame(neighbour, LocalRtcCloud.boundView("ch-3", 503))
        // promoteFeed returns true and makes r3 the primary, connected room with a ready stream.
        assertTrue(rtc.promoteFeed("r3"))
        assertEquals("r3", rtc.currentRoomId)
        assertTrue(rtc.isConnectedTo("r3"))
        assertTrue(rtc.isStreamReady())

        rtc.muteAllRemoteAudio(true, "r3")
        // Muting records the room in ticketMutedRoom and writes an RTC_AUDIO_MUTE log line.
        assertEquals("r3", rtc.ticketMutedRoom)
        assertTrue(logs.any { it.startsWith("RTC_AUDIO_MUTE muted=1") })

        // Video stays masked while any source still masks it: clearing APP_ACCESS keeps the TICKET
        // mask on, and only clearing both unmasks.
        rtc.setVideoMasked(VideoMaskSource.APP_ACCESS, true, "r3")
        rtc.setVideoMasked(VideoMaskSource.TICKET, true, "r3")
        rtc.setVideoMasked(VideoMaskSource.APP_ACCESS, false, "r3")
        assertTrue(rtc.isVideoMasked())
        rtc.setVideoMasked(VideoMaskSource.TICKET, false, "r3")
        assertFalse(rtc.isVideoMasked())

        // Leaving clears the current room, releases the engine and empties the extra channels.
        rtc.leave()
        idle()
        assertNull(rtc.currentRoomId)
        assertFalse(rtc.engineReady)
        assertTrue(rtc.exChannels.rooms.isEmpty())
    }

    @Test
    fun staleJoinAndStaleFrameAreDropped() {
        LocalRtcCloud.publish("ch-a", 601)
        LocalRtcCloud.publish("ch-b", 602)
        // The second join supersedes the first before any callback arrives.
        rtc.scheduleJoin(7, 601, "ra", "ch-a", "tok-a", APP_ID)
        rtc.scheduleJoin(7, 602, "rb", "ch-b", "tok-b", APP_ID)
        idle()
        assertEquals("rb", rtc.currentRoomId)
        assertEquals(listOf(602), frames)

        // A callback snapshotted under an older generation never runs.
        val stale = RtcController.snapshotState(rtc)
        rtc.nextJoinGen()
        var ran = false
        rtc.postFrameEvent(stale, "onFirstRemoteVideoFrame", 602, true) { ran = true }
        idle()
        assertFalse(ran)
        assertTrue(logs.any { it.startsWith("RTC_CALLBACK_DROP event=onFirstRemoteVideoFrame") })
    }

    @Test
    fun rejectedTokenReportsJoinFailure() {
        val failures = ArrayList<String>()
        rtc.onJoinFailed = { failures += it }
        // A join with the rejected token leaves the engine not ready, reports one failure with the
        // error text and logs RTC_TOKEN_INVALID for the room.
        LocalRtcCloud.rejectToken("bad")
        rtc.scheduleJoin(7, 0, "rx", "ch-x", "bad", APP_ID)
        idle()
        assertFalse(rtc.engineReady)
        assertEquals(listOf("agora error 109"), failures)
        assertTrue(logs.any { it.startsWith("RTC_TOKEN_INVALID room=rx") })
    }

    private companion object {
        const val APP_ID = "stub-rtc-app"
    }
}
