/*
 * Finds a domains reply, first from local seeds and then from built-in bootstrap URLs. If the
 * seeds yield nothing, it aborts when the client is closed or its generation has changed.
 * Otherwise it marks unanswered seeds with -1 and probes the bootstrap URLs, keeping the highest
 * revision.
 */
package app.domain

import app.logging.LiveLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import timing.TimeMark

internal object SeedDiscovery {
    suspend fun run(
        seeds: List<SeedDomain>,
        client: ConfigFetcher,
        budget: TimeMark,
        minRevision: Long,
        seedResults: java.util.concurrent.ConcurrentHashMap<String, Long>,
        cache: java.util.concurrent.ConcurrentHashMap<String, ClientDomainsResponse>,
        generation: Long,
    ): ClientDomainsResponse? {
        val response = seeds.takeIf { it.isNotEmpty() }?.let {
            // Local seeds get half of budget.remainingMillis(), capped at probeTimeoutMs.
            withTimeoutOrNull(minOf(client.probeTimeoutMs, budget.remainingMillis() / 2)) {
                DomainCollector.run(client, it, minRevision, seedResults, cache)
            }
        }
        if (response != null) return response
        currentCoroutineContext().ensureActive()
        // Throwing CancellationException stops a stale or closed discovery before it reaches the
        // bootstrap probe.
        synchronized(client.lock) {
            if (client.closed || generation != client.generation) {
                throw CancellationException("Seed discovery invalidated")
            }
        }
        // putIfAbsent keeps revisions the callback already recorded, so only seeds with no entry
        // get -1.
        seeds.forEach { seedResults.putIfAbsent(it.baseUrl, -1L) }
        LiveLog.info(
            "SeedDomainManager",
            if (seeds.isEmpty()) "no local seeds; using built-in entry points"
            else "all local seeds unavailable; using built-in entry points",
        )
        val pipeline = client.discovery
        val now = client.clock()
        return withContext(Dispatchers.IO) {
            // NO_OP is given no maps, so bootstrap replies are not recorded in seedResults or
            // cache here.
            HostProbeBatch(pipeline.bootstrapUrls.distinct(), 3, SeedDiscoveryJob(pipeline, minRevision, now, DomainSelectors.NO_OP), DomainSelectors.NEWER)
        }
    }
}
