package app.domain

/**
 * Fetches one URL's domain list (revision at least minRevision, checked against nowEpochMs) and
 * hands the URL and the result, null on failure, to onResult.
 */
internal class SeedDiscoveryJob(
    private val pipeline: DomainDiscovery,
    private val minRevision: Long,
    private val nowEpochMs: Long,
    private val onResult: (Any?, Any?) -> Any?,
) {
    suspend fun run(url: String): ClientDomainsResponse? {
        val response = pipeline.fetchRemoteDomains(url, minRevision, nowEpochMs)
        onResult(url, response)
        return response
    }
}
