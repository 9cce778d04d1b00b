/*
 * Probes the seed hosts on the IO dispatcher and returns the reply chosen by
 * DomainSelectors.NEWER. The kind-0 DomainCallback handed to SeedDiscoveryJob writes revisions
 * into resolvedTimes and responses into responseCache.
 */
package app.domain

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object DomainCollector {
    suspend fun run(
        client: ConfigFetcher,
        hosts: List<SeedDomain>,
        minRevision: Long,
        resolvedTimes: java.util.concurrent.ConcurrentHashMap<String, Long>,
        responseCache: java.util.concurrent.ConcurrentHashMap<String, ClientDomainsResponse>,
    ): ClientDomainsResponse? {
        val pipeline = client.discovery
        val candidates = ArrayList<String>(hosts.size).also { values -> hosts.forEach { values += it.baseUrl } }
        val now = client.clock()
        val callback = DomainCallback(0, resolvedTimes, responseCache)
        return withContext(Dispatchers.IO) {
            // distinct collapses duplicate seed URLs, so each host is probed once.
            HostProbeBatch(candidates.distinct(), 3, SeedDiscoveryJob(pipeline, minRevision, now, callback), DomainSelectors.NEWER)
        }
    }
}
