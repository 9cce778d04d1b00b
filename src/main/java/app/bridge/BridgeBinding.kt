/*
 * Pairs an event emitter with the generation it was bound under.
 */
package app.bridge

import app.callbacks.EventCallback

data class BridgeBinding(
    val generation: Long,
    val emitter: EventCallback
)
