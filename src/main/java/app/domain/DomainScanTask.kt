package app.domain

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex

/** Launches one DomainRefresh per host in the caller's scope; the hosts share one probe mutex. */
internal fun CoroutineScope.DomainScanTask(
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
    val mutex = Mutex()
    hosts.forEach { host ->
        launch {
            DomainRefresh.run(mutex, client, host, response, interval, generation, results, primary, secondary, tag)
        }
    }
}
