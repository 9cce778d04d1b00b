package app.dispatch

import app.bridge.ImSyncCallback
import app.call.session.Task

/**
 * IM output scheduling, in the shapes ImManager builds it:
 * - `(poster)`: queued work runs through poster (the main handler). `enqueue` hands a task's
 *   payload to its target, `dispatch` calls every listener, `notifyChanged` runs [onChange] once
 *   for any number of signals before it runs, and `cancel` drops everything not yet run.
 * - `(workers, timerDispatcher, taskKey)`: the keyed event queue, whose tasks go out through
 *   its timer dispatcher.
 * - `(capacity, fair)`: a box remembering the last room and generation handled.
 */
class MergedTaskDispatcher private constructor(
    private val poster: ((Runnable) -> Unit)?,
    private val timer: MergedTaskDispatcher?,
    val taskKey: ((Task) -> Any)?
) {
    constructor(poster: (Runnable) -> Unit) : this(poster, null, null)

    constructor(workers: Int, timerDispatcher: MergedTaskDispatcher, taskKey: (Task) -> Any) : this(null, timerDispatcher, taskKey)

    @Suppress("UNUSED_PARAMETER")
    constructor(capacity: Int, fair: Boolean) : this(null, null, null)

    /** The dispatcher that runs this one's tasks: the timer dispatcher, or itself. */
    val timerDispatcher: MergedTaskDispatcher get() = timer ?: this

    var value: Any? = null
    var generation: Any? = null
    var onChange: (() -> Unit)? = null

    @Volatile private var epoch = 0L
    @Volatile private var changePending = false

    private fun post(block: () -> Unit) {
        val expected = epoch
        poster?.invoke(Runnable { if (epoch == expected) block() })
    }

    fun enqueue(target: ImSyncCallback?, task: Task) {
        if (target == null) return
        post { target(task.payload) }
    }

    fun dispatch(listeners: Collection<Any?>, call: (Any?) -> Any?) {
        val snapshot = listeners.toList()
        post { snapshot.forEach { call(it) } }
    }

    fun notifyChanged() {
        if (changePending) return
        changePending = true
        post {
            changePending = false
            onChange?.invoke()
        }
    }

    fun cancel() {
        epoch++
        changePending = false
    }
}
