package app.domain

import app.logging.LiveLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import org.json.JSONArray
import org.json.JSONObject
import timing.TimeMark
import java.util.concurrent.ConcurrentHashMap

/**
 * The seed domain manager: fetches the domain list from the local seeds (the API domains of
 * earlier lists), else from the bootstrap URLs, and keeps the seeds' health from background scans.
 */
internal class ConfigFetcher(
    private val preferenceStore: DomainPreferences,
    val discovery: DomainDiscovery,
    private val scope: CoroutineScope,
    val clock: () -> Long,
) {
    val timeSource: () -> Long = NanoTimeSource.NANO_TIME
    val lock = Any()
    @Volatile var closed = false
    @Volatile var generation = 0L
    var activeJob: Job? = null
    val probeTimeoutMs = 3_000L
    val budgetMs = 8_000L
    val scanDelayMs = 10_000L

    /** Cancels the running fetch; the new generation makes its late results void. */
    fun cancelActive() {
        synchronized(lock) {
            generation += 1
            activeJob?.cancel()
            activeJob = null
        }
    }

    /** A list of revision since or newer, within the budget less elapsedMs; null if none came. */
    suspend fun fetchConfig(since: Long, elapsedMs: Long, generation: Long): ClientDomainsResponse? {
        val budget = TimeMark(budgetMs - elapsedMs)
        val now = clock()
        val seeds = loadSeeds().filter { it.unavailableUntil <= now }
        val seedResults = ConcurrentHashMap<String, Long>()
        val cache = ConcurrentHashMap<String, ClientDomainsResponse>()
        val response = withTimeoutOrNull(budget.remainingMillis()) {
            SeedDiscovery.run(seeds, this@ConfigFetcher, budget, since, seedResults, cache, generation)
        } ?: return null
        val primary = discovery.selectDomains(response).mapNotNull { discovery.parseAllowedHost(it.baseUrl)?.toString()?.trimEnd('/') }
        val secondary = seeds.map { it.baseUrl }.filter { it !in primary }
        val results = LinkedHashMap<String, Boolean>()
        seedResults.forEach { (url, revision) -> results[url] = revision >= 0L }
        val hosts = ArrayList((primary + secondary).filter { it !in results })
        scope.launch(Dispatchers.IO) {
            DomainScanCommit.run(0L, generation, "config", hosts, results, primary, secondary, response, this@ConfigFetcher)
        }
        return response
    }

    /** fetchConfig within what budget has left, for the current generation. */
    suspend fun fetchDomains(since: Long, budget: TimeMark): ClientDomainsResponse? {
        val current = synchronized(lock) {
            if (closed) return null
            generation
        }
        return fetchConfig(since, budgetMs - budget.remainingMillis(), current)
    }

    /**
     * Stores primary then secondary as the seeds: a healthy result clears a seed's failures, a
     * failed one backs it off a minute per consecutive failure, no result keeps it as it was.
     */
    fun commit(primary: List<String>, secondary: List<String>, results: LinkedHashMap<String, Boolean>, tag: String) {
        val now = clock()
        val previous = loadSeeds().associateBy { it.baseUrl }
        val seeds = (primary + secondary).distinct().map { url ->
            val old = previous[url] ?: SeedDomain(url, 0L)
            when (results[url]) {
                true -> SeedDomain(url, now)
                false -> old.copy(
                    consecutiveFailures = old.consecutiveFailures + 1,
                    unavailableUntil = now + 60_000L * (old.consecutiveFailures + 1),
                )
                null -> old
            }
        }.take(16)
        val array = JSONArray()
        seeds.forEach {
            array.put(
                JSONObject().put("base_url", it.baseUrl).put("last_success_at", it.lastSuccessAt)
                    .put("consecutive_failures", it.consecutiveFailures).put("unavailable_until", it.unavailableUntil)
            )
        }
        preferenceStore.sharedPreferences.edit().putString(KEY_SEEDS, array.toString()).apply()
        LiveLog.info("SeedDomainManager", "$tag: ${results.count { it.value }}/${results.size} seeds healthy")
    }

    /** The saved seeds, most recently healthy first. */
    private fun loadSeeds(): List<SeedDomain> {
        val raw = preferenceStore.sharedPreferences.getString(KEY_SEEDS, null) ?: return emptyList()
        val array = runCatching { JSONArray(raw) }.getOrNull() ?: return emptyList()
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }
            .filter { it.optString("base_url").isNotBlank() }
            .map {
                SeedDomain(
                    it.optString("base_url"),
                    it.optLong("last_success_at"),
                    it.optInt("consecutive_failures"),
                    it.optLong("unavailable_until"),
                )
            }
            .sortedByDescending { it.lastSuccessAt }
    }

    private companion object {
        const val KEY_SEEDS = "client.seed_domains"
    }
}
