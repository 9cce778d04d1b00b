package app.bridge

import app.async.AsyncJob
import app.async.DeferredResult
import app.call.session.ImManager

/**
 * Returned by advanceGeneration after these fields are cleared from SessionState.
 */
data class DetachSnapshot(
    val manager: ImManager?,
    val homeJob: AsyncJob?,
    val roomJob: AsyncJob?,
    val tokenJob: AsyncJob?,
    val homeQuery: DeferredResult<*>?
)
