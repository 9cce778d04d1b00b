/*
 * The generation and token a job must still match to attach, plus a previous job.
 */
package app.bridge

import kotlinx.coroutines.Job

data class Reservation(
    val generation: Long,
    val token: Long,
    val previous: Job?
)
