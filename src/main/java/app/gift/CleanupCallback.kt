/*
 * Completion handler that runs one of two cleanups on a Throwable, chosen by kind. Kind 0 removes
 * the key from a LiveResourceManager's in-flight map, but only while it still maps to the stored
 * value. Any other kind passes the key as an undelivered element to the owner function. Any
 * exception that call raises goes to the coroutine exception handling of the stored context. The
 * suppressions and opt-in let it reach internal coroutine helpers.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.gift

import app.live.resources.LiveResourceManager
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.handleCoroutineException
import kotlinx.coroutines.internal.callUndeliveredElementCatchingException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext

@OptIn(InternalCoroutinesApi::class)
class CleanupCallback(private val owner: Any, private val key: Any?, private val continuation: CoroutineContext, private val kind: Int) : ((Throwable) -> Unit) {
    override fun invoke(e: Throwable) {
        when (kind) {
            // Drops the finished load from the manager's in-flight map, only if it is still the same load.
            0 -> { ((owner as LiveResourceManager).inFlight as ConcurrentHashMap<String, Any>).remove(key as String, continuation) }
            else -> { (owner as (Any?) -> Unit).callUndeliveredElementCatchingException(key, null)?.let { handleCoroutineException(continuation, it) } }
        }
    }
}
