package console

import app.video.CreateMessage
import app.video.MixWithOthersMessage
import app.video.VideoPlayerPlugin
import app.video.VolumeMessage
import app.video.LoopingMessage
import app.video.PlaybackSpeedMessage
import app.video.PositionMessage
import app.video.BrightnessMessage
import app.video.TextureMessage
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
 * It also plays the system (`pick`, `stub_down`, `im_private`, `im_drop`), the user's finger (`swipe`)
 * and the Flutter side's platform views (`tab`); see README.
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
        // reads its address from the live.api_base_url setting. A second one on any free port shares
        // its state, and the domain list names both (stub_down stops the one in use).
        val state = server.StubApiServer.State()
        val servers = listOf(server.StubApiServer(state).start(System.getenv("STUB_PORT")?.toIntOrNull() ?: 0), server.StubApiServer(state).start(0))
        state.apiDomains += servers.map { it.baseUrl }
        System.setProperty("live.api_base_url", servers[0].baseUrl)
        println("stub API servers at ${state.apiDomains}")
        // Robolectric's default network is not validated, as a device's connected network would be.
        com.welririx.live.flutter.validateNetwork()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The user has let the app read images (the container's image picker asks first).
        org.robolectric.Shadows.shadowOf(activity.application).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        val containers = mutableListOf<org.robolectric.android.controller.ActivityController<*>>()
        var tab: io.flutter.plugin.platform.PlatformView? = null
        val dart = activity.flutterEngine!!.dartExecutor
        dart.dartListener = io.flutter.embedding.engine.dart.DartExecutor.DartListener { channel, message, _ ->
            println("event $channel: " + runCatching { codec.decodeEnvelope(message) }.fold({ it }, { it.toString() }))
        }
        println("MainActivity started. Type: <channel> <method> [json arguments], or quit")
        while (true) {
            // An activity the app finished (the container after close) is paused, stopped and destroyed.
            containers.filter { it.get().isFinishing }.forEach { it.pause().stop().destroy(); containers -= it }
            print("> ")
            System.out.flush()
            val line = readLine()?.trim() ?: break
            if (line == "quit") break
            if (line.isEmpty()) continue
            val parts = line.split(Regex("\\s+"), limit = 3)
            if (line == "log") {
                // log: the app's log lines (android.util.Log) are printed from now on, or no longer; the
                // SDK writes its own (LiveLog) meanwhile, as a debuggable config does
                org.robolectric.shadows.ShadowLog.stream = if (org.robolectric.shadows.ShadowLog.stream == null) System.out else null
                app.logging.LiveLog.enabled = org.robolectric.shadows.ShadowLog.stream != null
                continue
            }
            if (parts[0] == "im_post" && parts.size == 3) {
                // im_post <roomId> <fromUserId> <text>: the chat service posts a room message as that user
                val (from, text) = parts[2].split(Regex("\\s+"), limit = 2).let { it[0] to it.getOrElse(1) { "" } }
                println("posted " + io.agora.chat.LocalChatServer.postText(parts[1], from, text).msgId)
                pump(1_000) { false }
                continue
            }
            if (parts[0] == "im_private" && parts.size == 3) {
                // im_private <fromUserId> <text>: another user sends the logged-in chat user a private message
                val to = io.agora.chat.ChatClient.getInstance().currentUser
                if (to == null) println("no chat user is logged in")
                else println("sent " + io.agora.chat.LocalChatServer.postPrivate(parts[1], to, io.agora.chat.TextMessageBody(parts[2]), null).msgId)
                pump(1_000) { false }
                continue
            }
            if (line == "im_drop") {
                // im_drop: the chat service drops every connection; clients reconnect a second later
                io.agora.chat.LocalChatServer.dropConnections(1_000)
                pump(3_000) { false }
                continue
            }
            if (line == "stub_down") {
                // stub_down: the API server the SDK uses fails its health check and stops
                val up = servers.filter { it.port != 0 }
                val active = up.firstOrNull { it.baseUrl == app.bridge.SdkRuntime.domainRouterOrNull?.currentBaseUrl() } ?: up.firstOrNull()
                if (active != null) { state.unhealthy += active.baseUrl; println("stopped ${active.baseUrl}"); active.stop() }
                continue
            }
            if (parts[0] == "pick") {
                // pick [uri]: the system answers the waiting request, RESULT_OK with the URI or RESULT_CANCELED,
                // to the activity that started it (MainActivity's file picker, or the container's launchers)
                val request = waiting ?: run { println("no request waits for a result"); null } ?: continue
                waiting = null
                val target = if (request.requestCode == 9001 || request.requestCode == 9002) activity
                    else app.bridge.SdkRuntime.containerRef?.get()?.activity ?: activity
                val uri = parts.getOrNull(1)
                org.robolectric.Shadows.shadowOf(target).receiveResult(request.intent,
                    if (uri == null) android.app.Activity.RESULT_CANCELED else android.app.Activity.RESULT_OK,
                    uri?.let { android.content.Intent().setData(android.net.Uri.parse(it)) })
                pump(3_000) { false }
                continue
            }
            if (parts[0] == "tab" && parts.size >= 2) {
                // tab create [json args] | tab dispose: the Flutter side creates the welririx_live_sdk/tab
                // platform view in MainActivity's window, or disposes it
                val content = activity.requireViewById<android.view.ViewGroup>(android.R.id.content)
                tab?.let { it.dispose(); content.removeView(it.view); tab = null; println("tab disposed") }
                if (parts[1] == "create") {
                    val args = parts.getOrNull(2)?.let { toValue(JSONTokener(it).nextValue()) }
                    tab = activity.flutterEngine!!.platformViewRegistry.createView("welririx_live_sdk/tab", activity, ++tabs, args)
                    content.addView(tab!!.view)
                    pump(1_000) { false }
                    printTree(activity.window.decorView, "  ")
                } else pump(500) { false }
                continue
            }
            if (parts[0] == "swipe" && parts.size == 2) {
                // swipe up|down: a finger drags the feed pager over 60% of its height, up to the next
                // room or down to the previous one
                val pager = app.bridge.SdkRuntime.containerRef?.get()?.view?.findViewById<com.zb.live.sdk.feed.LiveFeedPager>(com.zb.live.sdk.R.id.live_feed_pager)
                if (pager == null) { println("no feed is shown"); continue }
                val (from, to) = (pager.height * 0.8f to pager.height * 0.2f).let { if (parts[1] == "up") it else it.second to it.first }
                val start = android.os.SystemClock.uptimeMillis()
                for (step in 0..10) {
                    val action = when (step) { 0 -> android.view.MotionEvent.ACTION_DOWN; 10 -> android.view.MotionEvent.ACTION_UP; else -> android.view.MotionEvent.ACTION_MOVE }
                    pager.dispatchTouchEvent(android.view.MotionEvent.obtain(start, start + step * 16L, action, pager.width / 2f, from + (to - from) * step / 10, 0))
                    pump(16) { false }
                }
                pump(2_000) { false }
                println("feed at index ${pager.currentIndex()}")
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
                pump(30_000) { lastScript?.contains("\"callbackId\":\"console$bridgeCalls\"") == true || awaitsResult(activity) }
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
                dart.dispatch(VideoPlayerPlugin.CHANNEL_PREFIX + parts[1], videoCodec.encodeMessage(arrayListOf(holder))) { reply ->
                    done = true
                    println("reply: " + (videoCodec.decodeMessage(reply) as List<*>).map { describe(it) })
                }
            } else dart.dispatch(parts[0], codec.encodeMethodCall(MethodCall(parts[1], args))) { reply ->
                done = true
                println(if (reply == null) "reply: not implemented" else
                    runCatching { "reply: " + codec.decodeEnvelope(reply) }.getOrElse { "error: $it" })
            }
            pump(30_000) { done || awaitsResult(activity) }
            pump(200) { false }
            // An activity the app started (the live container) is brought up as the system would.
            org.robolectric.Shadows.shadowOf(activity).nextStartedActivity?.takeIf { it.component != null }?.let { intent ->
                @Suppress("UNCHECKED_CAST")
                val controller = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<android.app.Activity>, intent).setup()
                containers += controller
                val started = controller.get()
                pump(1_000) { false }
                println("started ${intent.component!!.className}:")
                printTree(started.window.decorView, "  ")
            }
        }
    }

    private var lastScript: String? = null
    private var waiting: org.robolectric.shadows.ShadowActivity.IntentForResult? = null
    private var tabs = 0

    /** True when an activity was just started for a result (a picker), which waits for `pick`. */
    private fun awaitsResult(activity: android.app.Activity): Boolean {
        var started = false
        while (true) {
            val next = org.robolectric.Shadows.shadowOf(activity).nextStartedActivityForResult ?: break
            if (next.requestCode < 0) continue
            waiting = next
            started = true
            println("request ${next.requestCode} waits for a result (${next.intent.action}): pick <uri>, or pick to cancel")
        }
        return started
    }

    /**
     * Runs the main looper's tasks one at a time until [until] holds or [ms] pass, printing each
     * script the native side evaluates in the open container's page (bridge replies and events).
     */
    private fun pump(ms: Long, until: () -> Boolean) {
        val deadline = System.currentTimeMillis() + ms
        val looper = org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper())
        while (!until() && System.currentTimeMillis() < deadline) {
            if (!looper.isIdle) looper.runOneTask() else { looper.idleFor(java.time.Duration.ofMillis(10)); Thread.sleep(10) }
            val web = runCatching { app.bridge.SdkRuntime.containerRef?.get()?.webView }.getOrNull() ?: bareWeb ?: continue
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
        "seekTo" to PositionMessage::class.java, "pause" to TextureMessage::class.java, "play" to TextureMessage::class.java,
        "dispose" to TextureMessage::class.java, "position" to TextureMessage::class.java, "create" to CreateMessage::class.java,
        "setMixWithOthers" to MixWithOthersMessage::class.java, "setBrightness" to BrightnessMessage::class.java,
        "setLooping" to LoopingMessage::class.java, "setVolume" to VolumeMessage::class.java,
        "setPlaybackSpeed" to PlaybackSpeedMessage::class.java,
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
