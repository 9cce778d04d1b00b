/*
 * Captures the manager, jobs and home query held by a generation that advanceGeneration replaced.
 */
package app.bridge

import kotlinx.coroutines.Job
import kotlinx.coroutines.Deferred
import app.call.session.ImManager

data class DetachSnapshot(
    val manager: ImManager?,
    val homeJob: Job?,
    val roomJob: Job?,
    val tokenJob: Job?,
    val homeQuery: Deferred<*>?
)
