/*
 * Wraps DomainScanTask in coroutineScope, so run returns only after every child coroutine it
 * starts has finished. A failing child cancels the others and the failure is rethrown. A timeout
 * in DomainScanCommit cancels them all together.
 */
package app.domain

import kotlinx.coroutines.coroutineScope

internal object DomainScanLauncher {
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
        coroutineScope {
            DomainScanTask(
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
    }
}
