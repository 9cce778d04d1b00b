package app.domain

/**
 * A seed is healthy when it serves a domain list at least as new as reference (the list just
 * fetched); returns that list, or null when unhealthy. interval is the scan's spacing, unused here.
 */
internal suspend fun ProbeDomainCoroutine(
    session: ConfigFetcher,
    seed: String,
    reference: ClientDomainsResponse?,
    interval: Long,
): Any? = session.discovery.fetchRemoteDomains(seed, reference?.revision ?: 0L, session.clock())
