/*
 * Writes SDK diagnostics to Android Log under the LiveSDK and LiveSDK.HTTP tags, gated by the
 * enabled flag. Every logging method except error returns at once when disabled; error always
 * writes but drops the throwable. Messages are prefixed with [tag] and passed through
 * safeToLogString, and warn and error append a cause chain built by buildMessage. toLogString
 * turns JSON, maps, iterables, arrays and other values into stable text, using FormatFunction for
 * elements.
 */
package app.logging

import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

internal object LiveLog {
    /**
     * Volatile, so a change made on one thread is seen by loggers on other threads without
     * locking.
     */
    @Volatile
    var enabled: Boolean = false

    fun debug(tag: String?, message: String) {
        if (!enabled) return
        Log.d("LiveSDK", "[${tag}] $message".safeToLogString())
    }

    fun info(tag: String?, message: String) {
        if (!enabled) return
        Log.i("LiveSDK", "[${tag}] $message".safeToLogString())
    }

    /** 仅内部：raw throwable 不离开 SDK 日志出口。 */
    fun warn(tag: String?, message: String, throwable: Throwable? = null) {
        if (!enabled) return
        Log.w("LiveSDK", buildMessage(tag, message, throwable))
    }

    /** 仅内部：raw throwable 不离开 SDK 日志出口，本组件关闭时一律降级为 null。 */
    fun error(tag: String?, message: String, throwable: Throwable? = null) {
        // When disabled, the error line is still written, but with tag and message only and no
        // cause chain.
        val t = if (enabled) throwable else null
        Log.e("LiveSDK", buildMessage(tag, message, t))
    }

    /** 请求日志：开关打开时输出方法、url、query 与 body。 */
    fun logHttpRequest(method: String?, url: String?, query: Any? = null, body: Any? = null) {
        if (!enabled) return
        Log.d(
            "LiveSDK.HTTP",
            buildString {
                append("→ ").append(method).append(' ').append(url.safeToLogString())
                append("\nquery=").append(query.safeToLogString())
                append("\nbody=").append(body.safeToLogString())
            }
        )
    }

    fun logHttpError(
        statusCode: Int?,
        method: String?,
        url: String?,
        exception: String?,
        body: Any? = null,
        durationMs: Long = -1L
    ) {
        if (!enabled) return
        val statusText = statusCode?.toString() ?: "-"
        // A negative duration, including the -1 default, omits the suffix; 250 gives " 250ms".
        val durationText = if (durationMs >= 0L) " ${durationMs}ms" else ""
        val message = buildString {
            append("✕ ").append(statusText).append(' ').append(method).append(' ')
            append(url.safeToLogString()).append(durationText)
            append("\nerror=").append(exception ?: "-")
            append("\nresponse=").append(body.safeToLogString())
        }
        Log.e("LiveSDK.HTTP", message)
    }

    fun logHttpResponse(
        statusCode: Int,
        method: String?,
        url: String?,
        body: JSONObject? = null,
        durationMs: Long = -1L
    ) {
        if (!enabled) return
        val durationText = if (durationMs >= 0L) " ${durationMs}ms" else ""
        val message = "← $statusCode ${method} ${url.safeToLogString()}$durationText\nresponse=${body.safeToLogString()}"
        Log.d("LiveSDK.HTTP", message)
    }

    /** 构造日志 message：本组件 SDK 内自拼 `[TAG] text` ＋ `(cause<-cause2<-...)` 链。 */
    private fun buildMessage(tag: String?, message: String, throwable: Throwable?): String {
        val core = "[${tag}] $message".safeToLogString()
        val t = throwable ?: return core
        val chain = buildList {
            var cur: Throwable? = t
            var depth = 0
            // Stops after four throwables, so a long or cyclic cause chain cannot loop forever; A
            // caused by B prints "A: msg <- B".
            while (cur != null && depth < 4) {
                val msg = cur.message?.takeIf { it.isNotBlank() }
                val d = if (msg != null) "${cur::class.java.simpleName}: $msg" else cur::class.java.simpleName
                add(d)
                cur = cur.cause
                depth++
            }
        }.joinToString(" <- ")
        // An anonymous exception class with no message has an empty simpleName, so the chain can
        // be blank and only the core text is returned.
        return if (chain.isNotBlank()) "$core ($chain)" else core
    }

    /** 统一格式化：本方法只把值稳定打印（容器/数组/基础类型走标准格式；其他对象走 toString）。 */
    fun Any?.toLogString(): String = when (this) {
        // JSONObject.NULL prints the same as a Kotlin null.
        null, JSONObject.NULL -> "null"
        is JSONObject -> toString()
        is JSONArray -> toString()
        is Map<*, *> -> entries.joinToString(prefix = "{", postfix = "}", transform = FormatFunction.ENTRY_FORMATTER)
        is Iterable<*> -> joinToString(prefix = "[", postfix = "]", transform = FormatFunction.VALUE_FORMATTER)
        is CharSequence -> toString()
        else -> if (javaClass.isArray) (0 until java.lang.reflect.Array.getLength(this)).joinToString(prefix = "[", postfix = "]", transform = { index -> java.lang.reflect.Array.get(this, index).toLogString() }) else toString()
    }

    /**
     * Any exception thrown while formatting, such as from a toString or a failed entry cast,
     * yields <unprintable> instead of propagating.
     */
    fun Any?.safeToLogString(): String = runCatching { toLogString() }.getOrDefault("<unprintable>")
}
