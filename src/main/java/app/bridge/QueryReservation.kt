/*
 * The generation and query token a home query must match to attach, plus an existing query.
 */
package app.bridge

import kotlinx.coroutines.Deferred

data class QueryReservation(
    val generation: Long,
    val token: Long,
    val existing: Deferred<*>?
)
