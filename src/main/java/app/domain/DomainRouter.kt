/*
 * Picks the API base URL the client talks to and rewrites resource URLs onto the active resource
 * host. Discovery fetches a domain list through ConfigFetcher, or falls back to an unexpired
 * cached list, then probes candidates through DomainDiscovery. applyDiscovery publishes the winner
 * as activeRoute and saves it in preferences. Each discovery captures invalidationCounter as its
 * generation and is rejected under stateLock once close() has moved the counter on. Request
 * failures feed refresh(), which keeps at most one DomainCheckTask job on the given scope, and
 * awaitRefreshCompleted blocks callers until that work and any discovery have finished.
 */
package app.domain

import app.api.ApiEndpoint
import app.bridge.ResourceDomainSetter
import app.call.session.MessageComparator
import app.logging.LiveLog
import kotlinx.coroutines.CoroutineScope
import timing.TimeMark
import util.FlagSets
import util.relativeUrlOf

import android.content.Context

import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * awaitNetworkReady is called at the start of awaitRefreshCompleted, and scope is where refresh()
 * launches its failover job.
 */
class DomainRouter(
    context: Context,
    private val seedBaseUrl: String,
    internal val fixedDomain: Boolean,
    awaitNetworkReady: () -> Any?,
    canRefresh: () -> Boolean,
    private val scope: CoroutineScope,
) {
    internal val preferenceStore = DomainPreferences(context.applicationContext)
    private val awaitNetworkReady: () -> Any? = awaitNetworkReady
    /**
     * Optional callback that applyDiscovery invokes with the new resource base URL, only when that
     * URL changes.
     */
    private val onResourceBaseChanged: ((String) -> Unit)? = ResourceDomainSetter.instance
    // The system property live.api_base_url (plain http allowed) points the SDK at a local API
    // server: it stands in for the seed URL and the bootstrap URLs.
    private val localBaseUrl: String? = System.getProperty("live.api_base_url")?.takeIf { it.isNotBlank() }
    /**
     * With the local override set, discovery works from that single URL and accepts plain http.
     */
    internal val domainStore = if (localBaseUrl == null) DomainDiscovery() else DomainDiscovery(listOf(localBaseUrl), requireHttps = false)
    internal val clock: () -> Long = CurrentTimeMillisFunction
    internal val nanoTime: () -> Long = NanoTimeSource.NANO_TIME
    internal val canRefresh: () -> Boolean = canRefresh
    internal val seedManager = ConfigFetcher(preferenceStore, domainStore, scope, clock)
    internal val discoveryLock = Mutex()
    /** The lock of the route state; LiveSDK closes a replaced router under it. */
    internal val stateLock = Any()
    /**
     * close() increments this counter, and a discovery keeps the value it read as its generation:
     * it reads 0, close() makes it 1, and checkNotInvalidated(0) then throws.
     */
    internal val invalidationCounter = AtomicLong(0L)

    /**
     * Generation of the last applied discovery, or -1 before any has been applied.
     */
    @Volatile internal var activeGeneration = -1L

    @Volatile
    internal var activeRoute = ApiEndpoint(
        sequence = 0,
        generation = 0,
        baseUrl = if (fixedDomain) "" else {
            val seed = domainStore.parseAllowedHost(localBaseUrl ?: seedBaseUrl)
            seed?.toString()?.trimEnd('/') ?: error("Invalid fixed API domain")
        },
    )

    @Volatile internal var closed = false
    /**
     * Failover job launched by refresh(); refresh and close change it under stateLock, while
     * awaitRefreshCompleted reads it without the lock.
     */
    private var activeJob: Job? = null

    /**
     * Changed only by applyDiscovery, when the discovered resource URL differs from the current
     * one.
     */
    @Volatile private var resourceBaseUrl = "https://static.example"

    /**
     * Drops entries whose normalized URL is a key of failedBaseUrls, probes the rest on IO and
     * returns the first healthy one while the list is still unexpired. It returns null when
     * nothing is healthy or the list has expired. An entry that fails parseAllowedHost maps to
     * null, which is never a key, so that entry is kept.
     */
    suspend fun probeUnfailedDomains(config: ClientDomainsResponse): Resolution? {
        val freshDomains = config.domains
            .filter { domainStore.parseAllowedHost(it.baseUrl)?.toString()?.trimEnd('/') !in failedBaseUrls.keys }
        val freshConfig = ClientDomainsResponse(config.revision, config.serverTime, freshDomains, config.expiresAt)
        val draft = domainStore.selectDomains(freshConfig)
        val best = withContext(Dispatchers.IO) {
            domainStore.firstHealthy(draft, 32, { entry -> domainStore.probe(entry) }, DomainSelectors.FIRST)
        }
        if (best != null) {
            // A missing save time reads as 0.
            val cachedAt = preferenceStore.sharedPreferences.getLong("client.domains_saved_at", 0L)
            if (FlagSets.isUnexpired(config, cachedAt, clock())) {
                val allowed = domainStore.parseAllowedHost(best.baseUrl)!!
                return Resolution(allowed.toString().trimEnd('/'), source = config)
            }
        }
        return null
    }

    fun applyDiscovery(resolution: Resolution, generation: Long) {
        val baseUrl = resolution.baseUrl
        // sequence is incremented before use, so each applied route carries a higher sequence than
        // the route before it.
        activeRoute = ApiEndpoint(++sequence, generation, baseUrl)
        preferenceStore.sharedPreferences.edit()
            .putString("client.active_base_url", resolution.baseUrl?.trimEnd('/'))
            .apply()
        val res = resolution.source
        if (res != null) {
            // First resource-type entry (in comparator order) whose host is allowed
            val resUrl = res.domains
                .filter { it.type.equals("resource", ignoreCase = true) && !it.baseUrl.isBlank() }
                .sortedWith(MessageComparator(3))
                .firstNotNullOfOrNull { domainStore.parseAllowedHost(it.baseUrl)?.toString()?.trimEnd('/') }
                ?: "https://static.example"
            // Comparing first means a discovery that returns the same resource host neither
            // rewrites the preference nor calls the callback again.
            if (resUrl != resourceBaseUrl) {
                resourceBaseUrl = resUrl
                preferenceStore.sharedPreferences.edit()
                    .putString("client.active_resource_base_url", resUrl.trimEnd('/'))
                    .apply()
                onResourceBaseChanged?.invoke(resUrl)
            }
        }
        // A successful apply clears the stored error and records the generation it came from.
        lastError = null
        activeGeneration = generation
        LiveLog.info("DomainRouter", "active api base=${resolution.baseUrl}")
    }

    internal var lastRestoreEndedAt: Long? = null
    internal var retryAfterUntil = 0L
    internal var sequence = 0L
    internal var lastError: IOException? = null
    internal var throttleGeneration = -1L
    /**
     * Insertion-ordered; its keys are matched against slash-trimmed allowed base URLs in
     * probeUnfailedDomains.
     */
    internal val failedBaseUrls = linkedMapOf<String, Long>()
    @Volatile internal var lastResourceFailureAt = -1L

    suspend fun discoverDomains(generation: Long): Resolution {
        val cached = preferenceStore.loadDomains()
        // With nothing cached, the fetch is asked for revisions since 0.
        val since = cached?.revision ?: 0L
        val start = TimeMark(seedManager.timeSource)

        // Fetch a fresh list from the seed manager, registering this job as its active fetch
        val fresh = coroutineScope {
            // This coroutine's own Job is registered so that a later discovery or close() can
            // cancel the fetch through cancelActive.
            val job = currentCoroutineContext()[Job]!!
            val fetchGeneration = synchronized(seedManager.lock) {
                if (seedManager.closed) throw CancellationException("Seed manager closed")
                // Cancelling the previous fetch before registering keeps at most one fetch
                // registered with the seed manager.
                seedManager.cancelActive()
                seedManager.activeJob = job
                seedManager.generation
            }
            try {
                seedManager.fetchConfig(since, start.elapsed(seedManager.timeSource), fetchGeneration)
            } finally {
                synchronized(seedManager.lock) {
                    // The registration is cleared only if it is still this job, so a newer fetch
                    // that replaced it stays registered.
                    if (seedManager.activeJob === job) seedManager.activeJob = null
                }
            }
        }
        // The cache is written only after the generation check, so an invalidated discovery cannot
        // overwrite the saved list.
        synchronized(stateLock) {
            checkNotInvalidated(generation)
            if (fresh != null) preferenceStore.saveDomains(fresh)
        }
        // The cached list is used only when no fresh list arrived and the cache has not expired.
        val effective = fresh ?: run {
            if (cached == null || !FlagSets.isUnexpired(
                    cached,
                    preferenceStore.sharedPreferences.getLong("client.domains_saved_at", 0L),
                    clock(),
                )
            ) {
                throw IOException("Domain discovery failed: no fresh list or unexpired cache")
            }
            LiveLog.warn("DomainRouter", "configuration entry points unavailable; probing unexpired cached domains", null)
            cached
        }
        val draft = domainStore.selectDomains(effective)
        val best = withContext(Dispatchers.IO) {
            domainStore.firstHealthy(draft, 32, { entry -> domainStore.probe(entry) }, DomainSelectors.FIRST)
        }
        if (best == null) {
            throw IOException("Domain discovery failed: no healthy business API domain")
        }
        val savedAt = preferenceStore.sharedPreferences.getLong("client.domains_saved_at", 0L)
        // Expiry is checked again because probing up to 32 candidates takes time.
        if (!FlagSets.isUnexpired(effective, savedAt, clock())) {
            throw IOException("Domain discovery failed: configuration expired during probing")
        }
        val baseUrl = domainStore.parseAllowedHost(best.baseUrl)!!.toString().trimEnd('/')
        return Resolution(baseUrl, effective)
    }

    /**
     * Throws CancellationException, so callers inside coroutines treat invalidation as
     * cancellation rather than as a failure.
     */
    fun checkNotInvalidated(generation: Long) {
        if (closed || generation != invalidationCounter.get()) {
            throw CancellationException("Domain discovery invalidated")
        }
    }

    suspend fun prefetchSeeds() {
        withContext(Dispatchers.IO) {
            // Discoveries run one at a time; the generation is read inside the lock so it matches
            // the discovery that applies it. It is applied under stateLock only if still current.
            discoveryLock.withLock {
                val generation = invalidationCounter.get()
                val resolution = discoverDomains(generation)
                synchronized(stateLock) {
                    checkNotInvalidated(generation)
                    applyDiscovery(resolution, generation)
                }
            }
        }
    }

    /** Invalidates and cancels the discovery in flight, so the next one starts afresh. */
    fun close() {
        synchronized(stateLock) {
            // The counter is moved under stateLock, so a discovery waiting for that lock fails its
            // check and cannot apply.
            invalidationCounter.incrementAndGet()
            activeJob?.cancel(null)
            activeJob = null
            seedManager.cancelActive()
        }
    }

    /** Discovery's HTTP calls in flight (the domain list fetches and health probes). */
    val pendingCalls: okhttp3.Dispatcher get() = domainStore.client.dispatcher

    /**
     * Route recorded by markRequestFailed; refresh() starts from it, or from activeRoute when it
     * is null.
     */
    @Volatile private var failedAttempt: ApiEndpoint? = null

    /** The API base URL requests are sent to and signed for, or null before a route is known. */
    fun signingHost(): String? = activeRoute.baseUrl.ifBlank { null }

    fun currentBaseUrl(): String = activeRoute.baseUrl

    /** The other API domains of the saved list, in priority order. */
    fun fallbackBaseUrls(): List<String> {
        val current = activeRoute.normalizedBaseUrl()
        // Without a saved list there are no fallbacks, and the current URL is filtered out of the
        // list.
        val saved = preferenceStore.loadDomains() ?: return emptyList()
        return domainStore.selectDomains(saved)
            .mapNotNull { domainStore.parseAllowedHost(it.baseUrl)?.toString()?.trimEnd('/') }
            .filter { it != current }
    }

    /** Marks the active route as the one a request failed on, for the next refresh. */
    fun markRequestFailed() {
        failedAttempt = activeRoute
    }

    /** Starts a failover from the failed route, unless one is running. */
    fun refresh() {
        val attempt = failedAttempt ?: activeRoute
        synchronized(stateLock) {
            // Returning while a job is active keeps a single failover job at a time, and closed
            // blocks new ones.
            if (closed || activeJob?.isActive == true) return
            activeJob = scope.launch(Dispatchers.IO) {
                // Failures other than cancellation are dropped so they do not fail the scope;
                // cancellation is rethrown so the job ends as cancelled.
                runCatching { DomainCheckTask(this@DomainRouter, attempt, 8_000L).run(this) }
                    .onFailure { if (it is CancellationException) throw it }
            }
        }
    }

    /** A request failed without being retried: fail over in the background. */
    fun reportFailure() {
        markRequestFailed()
        refresh()
    }

    /** The account was dropped (its tokens were refused): later failures start afresh. */
    fun onAccountInvalidated() {
        synchronized(stateLock) {
            failedAttempt = null
            lastError = null
        }
        LiveLog.warn("DomainRouter", "account invalidated", null)
    }

    /**
     * Blocks until the network is ready and any discovery or failover has finished; with no route
     * yet, runs the discovery itself.
     */
    fun awaitRefreshCompleted() {
        awaitNetworkReady()
        runBlocking {
            activeJob?.join()
            // With a fixed domain and no route yet, the caller's thread runs discovery itself;
            // failures are only logged, so the route can stay blank afterwards.
            if (fixedDomain && activeRoute.baseUrl.isBlank() && !closed) {
                runCatching { prefetchSeeds() }
                    .onFailure { LiveLog.warn("DomainRouter", "discovery failed: ${it.message}", null) }
            } else {
                // The empty critical section waits for a running prefetchSeeds to release
                // discoveryLock.
                discoveryLock.withLock { }
            }
        }
    }

    fun resolveResourceUrl(raw: String): String {
        val baseUrl = resourceBaseUrl
        var url = raw.trim()
        var normalizedBase = baseUrl.trim().trimEnd('/')
        if (normalizedBase.isBlank()) {
            normalizedBase = ""
        } else if (!normalizedBase.startsWith("https://", ignoreCase = true) &&
            !normalizedBase.startsWith("http://", ignoreCase = true)
        ) {
            normalizedBase = "https://$normalizedBase"
        }
        // A blank base falls back to the default host, so resourceBase is not blank after this
        // line.
        val resourceBase = (if (normalizedBase.isBlank()) "https://static.example" else normalizedBase).trimEnd('/')
        if (url.isBlank() || resourceBase.isBlank()) return url
        // The scheme is the text before the first colon, or empty when there is none; for example
        // "data:image/png;..." gives "data".
        val scheme = url.substringBefore(':', "").lowercase(Locale.ROOT)
        // Inline and local schemes are returned unchanged
        if (setOf("data", "blob", "file", "content", "android.resource").contains(scheme)) return url
        val absolute = if (url.startsWith("//")) "https:$url" else url
        // A URL that URI cannot parse counts as not the avatar host.
        val isAvatarHost = runCatching {
            val host = URI(absolute).host
            host != null && host.equals("api.dicebear.com", ignoreCase = true)
        }.getOrDefault(false)
        if (isAvatarHost) {
            // Avatar URLs keep their own host
            if (url.startsWith("//")) url = "https:$url"
            return url
        }
        val path = if (url.startsWith("//")) {
            // When relativeUrlOf yields null, the URL is returned unchanged instead of being
            // rewritten.
            relativeUrlOf("https:$url") ?: return url
        } else if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            // A relative path gets a leading slash so it joins the base cleanly.
            if (url.startsWith('/')) url else "/$url"
        } else {
            relativeUrlOf(url) ?: return url
        }
        return resourceBase + path
    }
}
