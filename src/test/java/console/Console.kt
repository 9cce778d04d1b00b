package console

import app.video.ChannelMessage
import app.video.FlagHolder
import app.video.HeartbeatTask
import app.video.MediaInfo
import app.video.PlaybackState
import app.video.PositionInfo
import app.video.Range
import app.video.TimedValue
import app.video.Timestamp
import app.video.VideoPlayerApiCodec
import com.views.wyaw.MainActivity
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/**
 * The start console: brings up MainActivity under Robolectric and plays the Dart side. Each line
 * typed is `<channel> <method> [json arguments]`, or `video <method> [json fields of its message]`
 * for the video player API, or `im_post <roomId> <fromUserId> <text>` to post a chat-room message as
 * another user, or `bridge <action> [json params]` to post a bridge message as the page does; the
 * reply and every event that the platform sends (for bridge messages, the scripts it evaluates) are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Console {
    private val codec = StandardMethodCodec.INSTANCE
    private var bareWeb: android.webkit.WebView? = null
    private var bareBridge: com.zb.live.web.LiveBridge? = null
    private var bridgeCalls = 0

    @Test
    fun run() {
        // The stub API server on 127.0.0.1 (port from STUB_PORT, default any free port); the SDK
        // reads its address from the live.api_base_url setting.
        val api = server.StubApiServer().start(System.getenv("STUB_PORT")?.toIntOrNull() ?: 0)
        System.setProperty("live.api_base_url", api.baseUrl)
        println("stub API server at ${api.baseUrl}")
        // Robolectric's default network is not validated, as a device's connected network would be.
        com.welririx.live.flutter.validateNetwork()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val dart = activity.flutterEngine!!.dartExecutor
        dart.dartListener = io.flutter.embedding.engine.dart.DartExecutor.DartListener { channel, message, _ ->
            println("event $channel: " + runCatching { codec.decodeEnvelope(message) }.fold({ it }, { it.toString() }))
        }
        println("MainActivity started. Type: <channel> <method> [json arguments], or quit")
        while (true) {
            print("> ")
            System.out.flush()
            val line = readLine()?.trim() ?: break
            if (line == "quit") break
            if (line.isEmpty()) continue
            val parts = line.split(Regex("\\s+"), limit = 3)
            if (parts[0] == "im_post" && parts.size == 3) {
                // im_post <roomId> <fromUserId> <text>: the chat service posts a room message as that user
                val (from, text) = parts[2].split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                println("posted " + io.agora.chat.LocalChatServer.postText(parts[1], from, text).msgId)
                continue
            }
            if (parts[0] == "bridge" && parts.size >= 2) {
                // bridge <action> [json params]: a bridge message as the page posts it to the open
                // container's LiveWebView (or to a bare one), then the scripts the native side evaluates.
                val fragment = app.bridge.SdkRuntime.containerRef?.get()
                val web = fragment?.webView ?: bareWeb ?: android.webkit.WebView(activity).also { bareWeb = it }
                val bridge = fragment?.bridge ?: bareBridge ?: com.zb.live.web.LiveBridge(web).also { bareBridge = it }
                val message = JSONObject().put("action", parts[1]).put("callbackId", "console${++bridgeCalls}")
                    .put("params", parts.getOrNull(2)?.let { JSONObject(it) } ?: JSONObject())
                bridge.postMessage(message.toString())
                val shadow = org.robolectric.Shadows.shadowOf(web)
                var seen = shadow.lastEvaluatedJavascript
                val deadline = System.currentTimeMillis() + 30_000
                while (System.currentTimeMillis() < deadline) {
                    ShadowLooper.idleMainLooper()
                    val script = shadow.lastEvaluatedJavascript
                    if (script != seen) { seen = script; println("js: $script") }
                    if (script?.contains("\"callbackId\":\"console$bridgeCalls\"") == true) break
                    Thread.sleep(20)
                }
                continue
            }
            if (parts.size < 2) { println("usage: <channel> <method> [json arguments]"); continue }
            val args = parts.getOrNull(2)?.let { toValue(JSONTokener(it).nextValue()) }
            var done = false
            if (parts[0] == "video") {
                val holder = videoMessages[parts[1]]?.getDeclaredConstructor()?.newInstance()
                (args as? Map<*, *>)?.forEach { (key, value) ->
                    val field = holder!!.javaClass.getField(key as String)
                    field.set(holder, when (field.type) {
                        java.lang.Long::class.java -> (value as Number).toLong()
                        java.lang.Double::class.java -> (value as Number).toDouble()
                        else -> value
                    })
                }
                val videoCodec = VideoPlayerApiCodec.INSTANCE
                dart.dispatch(HeartbeatTask.CHANNEL_PREFIX + parts[1], videoCodec.encodeMessage(arrayListOf(holder))) { reply ->
                    done = true
                    println("reply: " + (videoCodec.decodeMessage(reply) as List<*>).map { describe(it) })
                }
            } else dart.dispatch(parts[0], codec.encodeMethodCall(MethodCall(parts[1], args))) { reply ->
                done = true
                println(if (reply == null) "reply: not implemented" else
                    runCatching { "reply: " + codec.decodeEnvelope(reply) }.getOrElse { "error: $it" })
            }
            val deadline = System.currentTimeMillis() + 30_000
            while (!done && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            // An activity the app started (the live container) is brought up as the system would.
            org.robolectric.Shadows.shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup()
                repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
                println("started ${intent.component!!.className}")
            }
        }
    }

    private val videoMessages = mapOf(
        "seekTo" to Range::class.java, "pause" to Timestamp::class.java, "play" to Timestamp::class.java,
        "dispose" to Timestamp::class.java, "position" to Timestamp::class.java, "create" to ChannelMessage::class.java,
        "setMixWithOthers" to FlagHolder::class.java, "setBrightness" to TimedValue::class.java,
        "setLooping" to PlaybackState::class.java, "setVolume" to MediaInfo::class.java,
        "setPlaybackSpeed" to PositionInfo::class.java,
    )

    private fun describe(value: Any?): String = if (value?.javaClass?.packageName != "app.video") value.toString() else
        value.javaClass.simpleName + value.javaClass.fields.joinToString(", ", "{", "}") { "${it.name}=${it.get(value)}" }

    private fun toValue(value: Any?): Any? = when (value) {
        JSONObject.NULL, null -> null
        is JSONObject -> value.keys().asSequence().associateWith { toValue(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { toValue(value.get(it)) }
        else -> value
    }
}

fun main() {
    val result = JUnitCore.runClasses(Console::class.java)
    result.failures.forEach { println(it.trace) }
    System.exit(if (result.wasSuccessful()) 0 else 1)
}
