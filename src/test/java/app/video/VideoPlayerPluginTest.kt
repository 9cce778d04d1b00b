/*
 * Drives the video player plugin end to end under Robolectric, the way Dart would. Each test
 * starts a local HTTP server that serves a tiny MP4 header, builds MainActivity and sends encoded
 * API messages into the engine's DartExecutor. A listener installed in setUp decodes every message
 * the plugin sends back and files it by channel in events. After create subscribes to a player's
 * event channel, named, waitFor and isPlaying read playback events from that map. Paths under
 * /m3m/ are expected to select the non-Exo backend and other paths the Exo one, and the playback
 * test repeats every step on both.
 */
package app.video

import android.content.Context
import android.media.AudioManager
import com.sun.net.httpserver.HttpServer
import com.views.wyaw.MainActivity
import io.flutter.plugin.common.FlutterException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class VideoPlayerPluginTest {
    private lateinit var server: HttpServer
    private lateinit var base: String
    private lateinit var activity: MainActivity
    /**
     * Keyed by channel name and kept in arrival order; the listener set in setUp fills it and
     * nothing clears it within a test, so the helpers see a player's whole event history.
     */
    private val events = HashMap<String, MutableList<Any?>>()

    /** A 2 s, 640x360 MP4 header (mvhd and tkhd boxes). */
    private fun clip(): ByteArray {
        val b = ByteBuffer.allocate(200)
        // The mvhd box is 108 bytes: after size and type come version/flags, creation time and
        // modification time, then a timescale of 1000 and a duration of 2000 units, which is the
        // 2000 ms that the initialized event must report.
        b.putInt(108).put("mvhd".toByteArray()).putInt(0).putInt(0).putInt(0).putInt(1000).putInt(2000)
        // Skips the rest of mvhd, which stays zero, so that tkhd starts right after it.
        b.position(108)
        b.putInt(92).put("tkhd".toByteArray())
        // In a version-0 tkhd box, width and height sit 84 bytes in as 16.16 fixed-point values,
        // hence the shift by 16; 108 + 92 fills the 200-byte buffer exactly.
        b.position(108 + 84)
        b.putInt(640 shl 16).putInt(360 shl 16)
        return b.array()
    }

    @Before
    fun setUp() {
        // Port 0 lets the system pick a free port, which is read back into base below.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val body = if (exchange.requestURI.path.endsWith("clip.mp4")) clip() else "not here".toByteArray()
            // The status follows from the body size: the 200-byte clip gets 200, while the 8-byte
            // "not here" gets 404, which the missing-file checks rely on.
            exchange.sendResponseHeaders(if (body.size == 200) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        base = "http://127.0.0.1:${server.address.port}"
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The Dart side: every event-channel message, decoded (null = end of stream, errors as FlutterException).
        activity.flutterEngine!!.dartExecutor.dartListener = io.flutter.embedding.engine.dart.DartExecutor.DartListener { channel, message, _ ->
            val event: Any? = try {
                message?.let { StandardMethodCodec.INSTANCE.decodeEnvelope(it) }
            } catch (e: FlutterException) {
                e
            }
            events.getOrPut(channel) { ArrayList() }.add(event)
        }
    }

    @After
    fun tearDown() = server.stop(0)

    /**
     * Fetches the instance the engine registered, so the tests read the same players map that the
     * channel handlers use.
     */
    private val plugin get() = activity.flutterEngine!!.plugins.get(VideoPlayerPlugin::class.java) as VideoPlayerPlugin

    /** Sends a message as Dart's generated API does; returns the reply list. */
    private fun api(method: String, message: Any?): List<*> {
        var reply: List<*>? = null
        activity.flutterEngine!!.dartExecutor.dispatch(VideoPlayerPlugin.CHANNEL_PREFIX + method,
            VideoPlayerApiCodec.INSTANCE.encodeMessage(arrayListOf(message))) {
            // A success reply is a one-element list holding the result; a failed call replies
            // three elements starting with the error's class name, as
            // callOnUnknownPlayerRepliesWrappedError checks.
            reply = VideoPlayerApiCodec.INSTANCE.decodeMessage(it) as List<*>
        }
        ShadowLooper.idleMainLooper()
        // The reply callback runs only while the main looper idles; if the plugin never answers,
        // reply stays null and the !! fails the test.
        return reply!!
    }

    private fun texture(id: Long) = TextureMessage().apply { textureId = id }

    private fun create(path: String): Long {
        // The texture id in the create reply also names the player's event channel.
        val id = (api("create", CreateMessage().apply { uri = base + path })[0] as TextureMessage).textureId
        val codec = StandardMethodCodec.INSTANCE
        // Sending listen makes the plugin start emitting on that channel; without it nothing would
        // be recorded for this id.
        activity.flutterEngine!!.dartExecutor.dispatch("flutter.io/videoPlayer/videoEvents$id",
            codec.encodeMethodCall(MethodCall("listen", null))) {}
        ShadowLooper.idleMainLooper()
        return id
    }

    private fun events(id: Long) = events["flutter.io/videoPlayer/videoEvents$id"].orEmpty()

    /**
     * The safe cast skips error entries and end-of-stream nulls, so only event maps with a
     * matching "event" key remain.
     */
    private fun named(id: Long, name: String) = events(id).filter { (it as? Map<*, *>)?.get("event") == name }

    private fun waitFor(condition: () -> Boolean) {
        // Polls for up to 5 s and idles the main looper between checks, so callbacks posted by
        // loading threads get delivered; at the deadline the assertion fails with "timed out".
        val end = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            ShadowLooper.idleMainLooper()
        }
    }

    private fun position(id: Long) = (api("position", texture(id))[0] as PositionMessage).position

    private fun isPlaying(id: Long): Boolean {
        val player = plugin.players.get(id)
        // For Exo the state comes from the latest isPlayingStateUpdate event, so last() throws if
        // none was sent yet; the other backend is asked directly.
        return if (player.useExoPlayer) named(id, "isPlayingStateUpdate").last().let { (it as Map<*, *>)["isPlaying"] == true }
        else player.ijkPlayer.isPlaying
    }

    @Test
    fun playsOnBothBackendsThroughThePluginChannels() {
        api("initialize", null)
        for ((path, exo) in listOf("/m3m/clip.mp4" to false, "/clip.mp4" to true)) {
            val id = create(path)
            assertEquals(exo, plugin.players.get(id).useExoPlayer)
            waitFor { named(id, "initialized").isNotEmpty() }
            val initialized = named(id, "initialized")[0] as Map<*, *>
            // The expected width and height are the tkhd values and the duration is the mvhd
            // value, all as clip() writes them.
            assertEquals(listOf(640L, 360L, 2000L), listOf("width", "height", "duration").map { (initialized[it] as Number).toLong() })

            api("play", texture(id))
            assertTrue(isPlaying(id))
            assertEquals(1, named(id, "firstFrameAvailable").size)
            // Advancing the looper clock by 500 ms at normal speed must move the position to
            // exactly 500.
            ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS)
            assertEquals(500L, position(id))
            api("pause", texture(id))
            assertFalse(isPlaying(id))

            api("seekTo", PositionMessage().apply { textureId = id; position = 1500 })
            assertEquals(1500L, position(id))
            // At speed 2.0 with looping on, 400 ms of clock from 1500 covers 800 ms of media: 1500
            // + 800 = 2300, which wraps past the 2000 ms end to 300 without a completed event.
            api("setPlaybackSpeed", PlaybackSpeedMessage().apply { textureId = id; speed = 2.0 })
            api("setVolume", VolumeMessage().apply { textureId = id; volume = 1.5 })
            // A volume of 1.5 is expected to be clamped to 1.0 on the Exo player.
            if (exo) assertEquals(1.0f, plugin.players.get(id).exoPlayer.volume)
            api("setLooping", LoopingMessage().apply { textureId = id; isLooping = true })
            api("play", texture(id))
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
            assertEquals(300L, position(id))
            assertTrue(named(id, "completed").isEmpty())
            api("setLooping", LoopingMessage().apply { textureId = id; isLooping = false })
            // With looping off, 1000 ms at 2x carries the position from 300 past 2000, so playback
            // ends exactly once and stops.
            ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS)
            assertEquals(1, named(id, "completed").size)
            assertFalse(isPlaying(id))

            // Brightness goes to the activity window and is clamped to 0..1: 1.7 gives 1.0 and
            // -0.5 gives 0.0.
            api("setBrightness", BrightnessMessage().apply { textureId = id; brightness = 1.7 })
            assertEquals(1.0f, activity.window.attributes.screenBrightness)
            api("setBrightness", BrightnessMessage().apply { textureId = id; brightness = -0.5 })
            assertEquals(0.0f, activity.window.attributes.screenBrightness)

            // A successful void call replies a list holding one null; dispose must also drop the
            // player and unregister its texture.
            assertEquals(listOf(null), api("dispose", texture(id)))
            assertNull(plugin.players.get(id))
            assertFalse(activity.flutterEngine!!.renderer.hasTexture(id))
        }
        // The Exo player took audio focus to play; mixWithOthers is tested below.
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        assertNotNull(shadowOf(audio).lastAudioFocusRequest)

        // Both backends must turn the server's 404 into a VideoError error on the event channel.
        for (path in listOf("/m3m/missing.mp4", "/missing.mp4")) {
            val id = create(path)
            waitFor { events(id).any { it is FlutterException } }
            val error = events(id).first { it is FlutterException } as FlutterException
            assertEquals("VideoError", error.code)
        }
    }

    @Test
    fun mixWithOthersPlaysWithoutTakingAudioFocus() {
        // The option is set before create so that it applies to the player being built.
        api("setMixWithOthers", MixWithOthersMessage().apply { mixWithOthers = true })
        val id = create("/clip.mp4")
        waitFor { named(id, "initialized").isNotEmpty() }
        api("play", texture(id))
        assertTrue(isPlaying(id))
        val audio = activity.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Robolectric's AudioManager shadow records focus requests, so null here means none was
        // made.
        assertNull(shadowOf(audio).lastAudioFocusRequest)
    }

    @Test
    fun ijkSeekWhilePlayingBuffersThenEndsBuffering() {
        val id = create("/m3m/clip.mp4")
        waitFor { named(id, "initialized").isNotEmpty() }
        api("play", texture(id))
        api("seekTo", PositionMessage().apply { textureId = id; position = 1000 })
        // Exactly one bufferingStart followed by one bufferingEnd is expected from a seek during
        // playback on the non-Exo backend.
        assertEquals(listOf("bufferingStart", "bufferingEnd"),
            events(id).map { (it as Map<*, *>)["event"] }.filter { it == "bufferingStart" || it == "bufferingEnd" })
    }

    @Test
    fun playWithoutFirstFrameTimesOutWithVideoError() {
        val stalled = java.util.concurrent.CountDownLatch(1)
        // This more specific context takes the clip path over "/"; its handler blocks on the
        // latch, so the player gets no data and never renders a frame.
        server.createContext("/stall/clip.mp4") { stalled.await(); it.close() }
        val id = create("/stall/clip.mp4")
        api("play", texture(id))
        // Advancing the clock by the plugin's own first-frame timeout must produce exactly one
        // VideoError.
        ShadowLooper.idleMainLooper(VideoPlayerPlugin.FIRST_FRAME_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        assertEquals("VideoError", (events(id).single { it is FlutterException } as FlutterException).code)
        // Releases the blocked server thread so its handler can finish.
        stalled.countDown()
    }

    @Test
    fun callOnUnknownPlayerRepliesWrappedError() {
        // No player has id 42, so the handler fails and the error comes back inside the reply list
        // rather than as a thrown exception.
        val reply = api("play", texture(42))
        assertEquals(3, reply.size)
        assertEquals("NullPointerException", reply[0])
    }
}
