/*
 * Re-probes one seed while holding a shared mutex and records whether it answered. The results are
 * then committed under the session lock, but only if the session generation is unchanged.
 */
package app.domain

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.min

internal object DomainRefresh {
    suspend fun run(
        mutex: Mutex,
        session: ConfigFetcher,
        seed: String,
        initialResponse: ClientDomainsResponse?,
        interval: Long,
        generation: Long,
        results: LinkedHashMap<String, Boolean>,
        primary: List<String>,
        secondary: List<String>,
        tag: String,
    ) {
        val response =
            mutex.withLock {
                // The timeout starts only after the mutex is acquired, so waiting for the lock is
                // not bounded by it. For example, 5000 and 8000 give a limit of 4000 ms; a timeout
                // yields null, recorded as false.
                withTimeoutOrNull(min(session.probeTimeoutMs, session.budgetMs / 2)) {
                    ProbeDomainCoroutine(session, seed, initialResponse, interval)
                }
            }
        // A cancelled refresh stops here and never commits.
        currentCoroutineContext().ensureActive()
        synchronized(session.lock) {
            // A different generation means these results are stale, so they are dropped.
            if (generation == session.generation) {
                results[seed] = response != null
                session.commit(primary, secondary, results, tag)
            }
        }
    }
}
