package app.call.session

import app.dispatch.MergedTaskDispatcher

/** One IM event queued for the bridge, keyed by room and room generation. */
class Task(
    val dispatcher: MergedTaskDispatcher,
    val channelId: String,
    val generation: Long,
    val payload: Map<String, Any?>
)
