/*
 * When invoked, wraps the ToStringBuilder in a CanvasRegistry and has the event source collect
 * into it.
 */
package app.coroutine

import app.common.CanvasRegistry
import app.events.EventSource
import app.text.ToStringBuilder
import kotlinx.coroutines.CoroutineScope

class StartupCoroutine(
    private val source: EventSource,
    private val builder: ToStringBuilder
) {

    suspend operator fun invoke(scope: CoroutineScope) {
        val registry = CanvasRegistry(builder, 6)
        source.collect(registry)
    }
}
