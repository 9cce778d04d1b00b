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

/**
 * The start console: brings up MainActivity under Robolectric and plays the Dart side. Each line
 * typed is `<channel> <method> [json arguments]`, or `video <method> [json fields of its message]`
 * for the video player API, `log` to print the app's log lines or stop, or `im_post <roomId> <fromUserId> <text>` to post a chat-room message as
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
            if (line == "log") {
                // log: the app's log lines (android.util.Log) are printed from now on, or no longer
                org.robolectric.shadows.ShadowLog.stream = if (org.robolectric.shadows.ShadowLog.stream == null) System.out else null
                continue
            }
            if (parts[0] == "im_post" && parts.size == 3) {
                // im_post <roomId> <fromUserId> <text>: the chat service posts a room message as that user
                val (from, text) = parts[2].split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                println("posted " + io.agora.chat.LocalChatServer.postText(parts[1], from, text).msgId)
                pump(1_000) { false }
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
                pump(30_000) { lastScript?.contains("\"callbackId\":\"console$bridgeCalls\"") == true }
                pump(300) { false }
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
            pump(30_000) { done }
            pump(200) { false }
            // An activity the app started (the live container) is brought up as the system would.
            org.robolectric.Shadows.shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val started = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup().get()
                pump(1_000) { false }
                println("started ${intent.component!!.className}:")
                printTree(started.window.decorView, "  ")
            }
        }
    }

    private var lastScript: String? = null

    /**
     * Runs the main looper's tasks one at a time until [until] holds or [ms] pass, printing each
     * script the native side evaluates in the open container's page (bridge replies and events).
     */
    private fun pump(ms: Long, until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        while (!until() && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle) looper.runOneTask() else { looper.idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(10) }
            val web = app.bridge.SdkRuntime.containerRef?.get()?.webView ?: bareWeb ?: continue
            val script = org.robolectric.Shadows.shadowOf(web).lastEvaluatedJavascript
            if (script != null && script != lastScript) { lastScript = script; println("js: $script") }
        }
    }

    private fun printTree(view: android.view.View, indent: String) {
        val id = if (view.id > 0) runCatching { " #" + view.resources.getResourceEntryName(view.id) }.getOrDefault("") else ""
        println(indent + view.javaClass.simpleName + id)
        if (view is android.view.ViewGroup) for (i in 0 until view.childCount) printTree(view.getChildAt(i), "$indent  ")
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
