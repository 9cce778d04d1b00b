/*
 * Runs a domain scan over the hosts under a scanDelayMs limit. If the coroutine is still active
 * and the generation is unchanged, it gives every host an entry and commits the results under the
 * client lock.
 */
package app.domain

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withTimeoutOrNull
import util.ResultMaps

internal object DomainScanCommit {
    suspend fun run(
        interval: Long,
        generation: Long,
        tag: String,
        hosts: ArrayList<String>,
        results: LinkedHashMap<String, Boolean>,
        primary: List<String>,
        secondary: List<String>,
        response: ClientDomainsResponse?,
        client: ConfigFetcher,
    ) {
        // withTimeoutOrNull returns null on timeout instead of throwing, so the commit below still
        // runs after a slow scan.
        withTimeoutOrNull(client.scanDelayMs) {
            DomainScanLauncher.run(
                interval = interval,
                generation = generation,
                tag = tag,
                hosts = hosts,
                results = results,
                primary = primary,
                secondary = secondary,
                response = response,
                client = client,
            )
        }
        // A cancelled caller stops before touching shared results.
        currentCoroutineContext().ensureActive()
        synchronized(client.lock) {
            if (generation == client.generation) {
                // Each host is passed to ResultMaps.ensureEntry before commit, whether or not the
                // scan finished.
                hosts.forEach { ResultMaps.ensureEntry(results, it) }
                client.commit(primary, secondary, results, tag)
            }
        }
    }
}
