package app.common

import app.call.session.LiveImThreadFactory
import app.text.ToStringBuilder
import kotlinx.coroutines.flow.FlowCollector
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Kind 7: a single-thread scheduler on the IM coordinator thread; target is its executor.
 * Kind 6: a collector that appends each emitted value to target, a ToStringBuilder.
 */
class CanvasRegistry(val target: Any, private val kind: Int) : FlowCollector<Any?> {
    constructor(kind: Int) : this(ScheduledThreadPoolExecutor(1, LiveImThreadFactory(0)), kind)

    fun schedule(delayMs: Long, task: () -> Any?) {
        try {
            (target as ScheduledThreadPoolExecutor).schedule({ task() }, delayMs, TimeUnit.MILLISECONDS)
        } catch (e: RejectedExecutionException) {
            // tasks rejected after shutdown are dropped
        }
    }

    override suspend fun emit(value: Any?) {
        (target as ToStringBuilder).append(value)
    }
}
