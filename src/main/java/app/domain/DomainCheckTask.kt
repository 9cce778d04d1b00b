package app.domain

import app.api.ApiEndpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import timing.TimeMark

/**
 * Runs a domain refresh for a failed attempt when domains are fixed, with the
 * budget capped at 8 s. Skips when no budget remains or canRefresh is false.
 */
internal class DomainCheckTask(
    private val mgr: DomainRouter,
    private val currentAttempt: ApiEndpoint,
    private val attemptBudget: Long,
) {
    suspend fun run(parentJob: CoroutineScope): Boolean {
        // Only fixed-domain setups are refreshed.
        if (!mgr.fixedDomain) {
            return false
        }
        if (attemptBudget <= 0L || !mgr.canRefresh()) {
            return false
        }

        // The refresh gets at most 8 s, so a 20000 ms budget becomes 8000 ms.
        val budget = TimeMark(attemptBudget.coerceAtMost(8000L))
        val timeout = budget.remainingMillis()
        val refreshJob = DomainRefreshTask(mgr, currentAttempt, budget)

        // A timeout yields null, reported as false.
        return withTimeoutOrNull(timeout) { refreshJob.run(this) } ?: false
    }
}
