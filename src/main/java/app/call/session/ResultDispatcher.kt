/*
 * A function object whose action depends on kind, with the target cast to match each branch. The
 * branches can call a listener with a ConnectionState, look up a string in a map, log a line,
 * resume a continuation, release a gate, test a view's transition name against a collection,
 * finish a task, or format a random byte. Most branches return Unit.
 */
package app.call.session

import android.view.View
import androidx.core.view.ViewCompat
import app.logging.LogSink
import app.sync.Gate
import app.work.TaskHandle
import kotlin.coroutines.Continuation
import kotlin.random.Random

class ResultDispatcher(private val target: Any?, private val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            (value as (Any?) -> Any?).invoke(target as ConnectionState)
            Unit
        }
        1 -> {
            // A missing key yields an empty string.
            val mapped = (target as Map<*, *>)[value as String] as String?
            mapped?.toString() ?: ""
        }
        2 -> {
            (target as LogSink).log(value as String)
            Unit
        }
        3 -> {
            (target as Continuation<Unit>).resumeWith(Result.success(Unit))
            Unit
        }
        4 -> {
            (target as Gate).release()
            Unit
        }
        5 -> {
            val entry = value as Map.Entry<*, *>
            val view = entry.value as View
            (target as Collection<*>).contains(ViewCompat.getTransitionName(view))
        }
        6 -> {
            (target as TaskHandle).finish()
            Unit
        }
        else -> {
            (value as Number).toInt()
            // nextInt(256) gives 0 to 255, formatted as two lowercase hex digits: 10 becomes "0a"
            // and 255 becomes "ff".
            String.format("%02x", (target as Random).nextInt(256))
        }
    }
}
