package app.domain

import app.api.ApiEndpoint
import java.io.IOException
import kotlin.math.min
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import timing.TimeMark

/**
 * Restores the domain configuration. Probes the saved domain list first if it
 * is still fresh, within at most 2 s or a quarter of the remaining budget;
 * otherwise fetches a new domain list with the rest of the budget and probes that.
 */
internal class DomainRestoreTask(
    private val mgr: DomainRouter,
    private val parentJob: CoroutineScope,
    private val attemptBudget: TimeMark,
    private val generation: Long,
    private val currentAttempt: ApiEndpoint,
) {
    /**
     * Only a list saved less than 24 hours ago and not expired is probed first. Otherwise a new
     * list is fetched.
     */
    suspend fun run(): Boolean {
        var discovery: Resolution? = null
        val savedDomains = mgr.preferenceStore.loadDomains()
        if (savedDomains != null) {
            // A missing timestamp reads as 0, which never counts as fresh.
            val savedAt = mgr.preferenceStore.sharedPreferences.getLong("client.domains_saved_at", 0L)
            val currentTime = mgr.clock()
            // saved within the last 24 hours and not expired (expiry in seconds, 0 = never)
            val isFresh = savedAt > 0L &&
                currentTime >= savedAt &&
                (currentTime - savedAt) < 86_400_000L &&
                savedDomains.expiresAt.let { expires ->
                    expires >= 0L && (expires == 0L || expires > (currentTime / 1000))
                }
            val candidate = if (isFresh) savedDomains else null

            if (candidate != null) {
                val ourBudget = attemptBudget.remainingMillis()
                // Probing the saved list gets a quarter of the remaining budget, capped at 2 s.
                // With 6000 ms left it gets 1500 ms. A timeout yields null and falls through to a
                // fetch.
                val restoreBudget = min(2_000L, ourBudget / 4)
                discovery = withTimeoutOrNull(restoreBudget) {
                    mgr.probeUnfailedDomains(candidate)
                }
            }
        }

        if (discovery == null) {
            val ourBudget = attemptBudget.remainingMillis()
            // This reserve is kept back for probing the fetched list. With 10000 ms left, 2000 ms
            // is reserved and the fetch gets 8000 ms.
            val seedBudget = min(2_000L, ourBudget / 4)

            val response = coroutineScope {
                mgr.seedManager.fetchDomains(
                    since = savedDomains?.revision ?: 0L,
                    budget = attemptBudget.subBudget(ourBudget - seedBudget)
                )
            } ?: return false

            // Rechecked because the fetch suspended and the setting may have changed meanwhile.
            if (!mgr.canRefresh()) {
                return false
            }

            synchronized(mgr.stateLock) {
                // Checked under stateLock right before writing, so the check and the writes happen
                // within one hold of the lock.
                mgr.checkNotInvalidated(generation)
                mgr.preferenceStore.saveDomains(response)

                val isNowConfigured = response.domains.any { entry ->
                    val entryDomain = entry.baseUrl
                    val entryBaseUrl = mgr.domainStore.parseAllowedHost(entryDomain)
                    entryBaseUrl?.toString()?.trimEnd('/') == currentAttempt.normalizedBaseUrl()
                }

                // The active domain is gone from the new list. The route gets a fresh sequence and
                // a blank base URL, which DomainRefreshTask turns away.
                if (!isNowConfigured) {
                    mgr.activeRoute = ApiEndpoint(++mgr.sequence, generation, "")
                    mgr.activeGeneration = -1L
                    mgr.lastResourceFailureAt = generation
                    mgr.retryAfterUntil = mgr.nanoTime()
                    mgr.lastError = IOException(
                        "Domain recovery failed: active domain removed from configuration"
                    )
                }
            }

            discovery = mgr.probeUnfailedDomains(response)
        }

        // canRefresh is checked again after probing. The result is applied only under the
        // lock, after another invalidation check.
        return if (discovery != null && mgr.canRefresh()) {
            synchronized(mgr.stateLock) {
                mgr.checkNotInvalidated(generation)
                mgr.applyDiscovery(discovery, generation)
            }
            true
        } else {
            false
        }
    }
}
