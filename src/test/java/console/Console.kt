package console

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
 * typed is `<channel> <method> [json arguments]`; the reply and every event that the platform
 * sends are printed.
 */
@RunWith(RobolectricTestRunner::class)
class Console {
    private val codec = StandardMethodCodec.INSTANCE

    @Test
    fun run() {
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
            if (parts.size < 2) { println("usage: <channel> <method> [json arguments]"); continue }
            val args = parts.getOrNull(2)?.let { toValue(JSONTokener(it).nextValue()) }
            var done = false
            dart.dispatch(parts[0], codec.encodeMethodCall(MethodCall(parts[1], args))) { reply ->
                done = true
                println(if (reply == null) "reply: not implemented" else
                    runCatching { "reply: " + codec.decodeEnvelope(reply) }.getOrElse { "error: $it" })
            }
            val deadline = System.currentTimeMillis() + 30_000
            while (!done && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
            repeat(10) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        }
    }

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
