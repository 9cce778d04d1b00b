package app.domain

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs job for every URL, parallelism at a time, and reduces the answers in URL order with reduce
 * (NEWER keeps the highest revision); null when no URL answered.
 */
internal suspend fun HostProbeBatch(
    urls: List<String>,
    parallelism: Int,
    job: SeedDiscoveryJob,
    reduce: DomainSelectors,
): ClientDomainsResponse? {
    val answers = ArrayList<ClientDomainsResponse>()
    for (batch in urls.chunked(parallelism.coerceAtLeast(1))) {
        answers += coroutineScope { batch.map { url -> async { job.run(url) } }.awaitAll() }.filterNotNull()
    }
    return answers.reduceOrNull { first, next -> reduce(first, next) as ClientDomainsResponse }
}
