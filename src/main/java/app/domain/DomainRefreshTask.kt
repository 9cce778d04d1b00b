package app.domain

import app.api.ApiEndpoint
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.withLock
import timing.TimeMark

/**
 * Under the discovery lock, checks that the failed attempt still matches the
 * active route and runs a domain restore, throttled per base URL.
 */
internal class DomainRefreshTask(
    private val mgr: DomainRouter,
    private val currentAttempt: ApiEndpoint,
    private val attemptBudget: TimeMark,
) {
    suspend fun run(parentJob: CoroutineScope): Boolean {
        // Refreshes run one at a time. Every return in this block leaves run and releases the
        // lock.
        return mgr.discoveryLock.withLock {
            val generation = mgr.invalidationCounter.get()
            if (!mgr.canRefresh()) {
                return false
            }
            // Both the active route and the failed attempt must belong to the current generation.
            if (mgr.activeGeneration != generation || currentAttempt.generation != generation) {
                return false
            }

            val refreshDomain = mgr.activeRoute
            if (refreshDomain.baseUrl.isBlank()) {
                return false
            }
            if (currentAttempt.sequence != refreshDomain.sequence) {
                // the active route was already replaced; success if it points elsewhere
                return currentAttempt.normalizedBaseUrl() != refreshDomain.normalizedBaseUrl()
            }
            if (currentAttempt.normalizedBaseUrl() != refreshDomain.normalizedBaseUrl()) {
                return false
            }

            // A new generation clears the throttle mark and the failed-URL map.
            if (mgr.throttleGeneration != generation) {
                mgr.throttleGeneration = generation
                mgr.lastRestoreEndedAt = null
                mgr.failedBaseUrls.clear()
            }

            val currentTime = mgr.nanoTime()
            val lastRestoreEnd = mgr.lastRestoreEndedAt
            // No new restore starts within 5_000_000_000 nanoTime units of the end of the
            // previous one in this generation.
            if (lastRestoreEnd != null && currentTime - lastRestoreEnd < 5000000000L) {
                return false
            }
            mgr.failedBaseUrls.entries.removeAll { entry -> entry.value <= currentTime }
            // Expired marks are dropped first. This URL is then marked until 60_000_000_000 units
            // ahead, twelve throttle windows.
            mgr.failedBaseUrls[refreshDomain.normalizedBaseUrl()] = currentTime + 60000000000L

            return try {
                val discoveryJob = DomainRestoreTask(
                    mgr, parentJob, attemptBudget, generation, refreshDomain
                )
                coroutineScope { discoveryJob.run() }
            } catch (e: CancellationException) {
                // Rethrows if this coroutine itself was cancelled. Otherwise the cancellation is
                // passed on only when not suppressed and the generation is unchanged.
                coroutineContext.ensureActive()
                if (!mgr.closed && generation == mgr.invalidationCounter.get()) {
                    throw e
                }
                false
            } finally {
                // lastRestoreEndedAt is set on every outcome, but only within an unchanged generation.
                synchronized(mgr.stateLock) {
                    if (generation != mgr.invalidationCounter.get()) {
                        return@synchronized
                    } else {
                        mgr.lastRestoreEndedAt = mgr.nanoTime()
                    }
                }
            }
        }
    }
}
