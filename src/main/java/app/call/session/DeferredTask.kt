/*
 * A Runnable that picks its action by kind and casts its untyped fields to match. Kind 0 delivers
 * a value to a callback only while the owning ResultCallback's generation is unchanged. Kind 1
 * reports history completion to ImManager. Any other kind forwards a key-repeat event to
 * KeyRepeatHandler.
 */
package app.call.session

import android.view.KeyEvent
import app.input.KeyBinding
import app.input.KeyRepeatHandler
import app.live.resources.ResultCallback
import java.util.concurrent.atomic.AtomicLong

/** Runs a deferred action for its owner; kind 0 only runs while the owner's generation still matches. */
class DeferredTask(
    private val owner: Any?,
    private val callback: Any?,
    private val generation: Long,
    private val value: Any?,
    private val kind: Int,
) : Runnable {

    /**
     * Builds a kind 0 task, reordering the arguments into the primary constructor's order.
     */
    constructor(
        generation: Long,
        owner: ResultCallback,
        callback: (Any?) -> Unit,
        value: Any?,
    ) : this(owner, callback, generation, value, 0)

    @Suppress("UNCHECKED_CAST")
    override fun run() {
        when (kind) {
            0 -> {
                val owner = owner as ResultCallback
                val callback = callback as (Any?) -> Unit
                // A task created at generation 4 does nothing once the owner has moved to 5, so
                // stale results are dropped.
                if (generation == (owner.generation as AtomicLong).get()) callback(value)
            }
            1 -> {
                val manager = owner as ImManager
                val roomId = callback as String
                val displayMessages = value as List<*>
                // Only the count of display messages is passed on.
                manager.handleHistoryComplete(roomId, generation, displayMessages.size)
            }
            else -> {
                val handler = owner as KeyRepeatHandler
                handler.handle(false, (callback as KeyBinding).code, generation, (value as KeyEvent).eventTime)
            }
        }
    }
}
