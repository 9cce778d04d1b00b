package app.bridge

import app.async.AsyncJob

/**
 * Checked by the attach methods against the generation and the matching job token.
 */
data class Reservation(
    val generation: Long,
    val token: Long,
    val previous: AsyncJob?
)
