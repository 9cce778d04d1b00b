package app.domain

import app.api.ApiEndpoint
import app.bridge.ResourceDomainSetter
import app.call.session.ChatActionFunction
import app.call.session.ConnectionTask
import app.call.session.MessageComparator
import app.logging.LiveLog
import scheduling.CoroutineScopeHolder
import timing.TimeMark
import util.FlagSets
import util.relativeUrlOf

import android.content.Context
import android.content.SharedPreferences

import java.io.IOException
import java.net.URI
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Tracks the active API base URL and resource base URL; each discovery carries a generation, and
 * results from an older generation are rejected.
 */
class DomainRouter(
    context: Context,
    private val seedBaseUrl: String,
    private val fixedDomain: Boolean,
    configSource: ChatActionFunction,
    configProvider: ConnectionTask,
    timeSource: CoroutineScopeHolder,
) {
    private val preferenceStore = io.flutter.plugin.editing.a_2(context.applicationContext)
    private val configSource: () -> Any? = configSource
    private val onResourceBaseChanged: ((String) -> Unit)? = ResourceDomainSetter.instance
    private val domainStore = DomainDiscovery()
    private val clock: () -> Long = CurrentTimeMillisFunction.CURRENT_TIME_MILLIS
    private val fallbackProvider: () -> Long = NanoTimeFunction.NANO_TIME
    private val configProvider: () -> Any? = configProvider
    private val seedManager = ConfigFetcher(preferenceStore, domainStore, timeSource, clock)
    private val discoveryLock = Mutex()
    private val stateLock = Any()
    private val invalidationCounter = AtomicLong(0L)

    @Volatile private var activeGeneration = -1L

    @Volatile
    private var activeRoute = ApiEndpoint(
        sequence = 0,
        generation = 0,
        baseUrl = if (fixedDomain) "" else {
            // Unless the domain is fixed, construction throws when the seed URL is not an allowed
            // host; trailing slashes are removed so paths can be appended.
            val seed = domainStore.parseAllowedHost(seedBaseUrl)
            seed?.url?.trimEnd('/') ?: error("Invalid fixed API domain")
        },
    )

    @Volatile private var closed = false
    private var activeJob: Job? = null

    @Volatile private var resourceBaseUrl = "https://static.example"

    suspend fun probeUnfailedDomains(config: ClientDomainsResponse): Resolution? {
        val freshDomains = config.domains
            .filter { domainStore.parseAllowedHost(it.baseUrl)?.url?.trimEnd('/') !in failedBaseUrls.keys }
        val freshConfig = ClientDomainsResponse(config.revision, config.serverTime, freshDomains, config.expiresAt)
        val draft = domainStore.selectDomains(freshConfig)
        // Probing is moved to the IO dispatcher so blocking probes stay off the caller's thread.
        val best = withContext(Dispatchers.IO) {
            domainStore.firstHealthy(draft, 32, { entry -> domainStore.probe(entry) }, DomainSelectors.FIRST)
        }
        if (best != null) {
            val cachedAt = (preferenceStore.b as SharedPreferences).getLong("client.domains_saved_at", 0L)
            // A healthy domain is returned only while the config is unexpired relative to its
            // saved time; otherwise the result is null.
            if (FlagSets.isUnexpired(config, cachedAt, clock())) {
                val allowed = domainStore.parseAllowedHost(best.baseUrl)!!
                return Resolution(allowed.url.trimEnd('/'), source = config)
            }
        }
        return null
    }

    fun applyDiscovery(resolution: Resolution, generation: Long) {
        val baseUrl = resolution.baseUrl
        // Pre-increment: the first applied route gets sequence 1, while the initial route has 0.
        activeRoute = ApiEndpoint(++sequence, generation, baseUrl)
        (preferenceStore.b as SharedPreferences).edit()
            .putString("client.active_base_url", resolution.baseUrl?.trimEnd('/'))
            .apply()
        val res = resolution.source
        if (res != null) {
            // First resource-type entry (in comparator order) whose host is allowed
            val resUrl = res.domains
                .filter { it.kind.equals("resource", ignoreCase = true) && !it.baseUrl.isBlank() }
                .sortedWith(MessageComparator(3))
                .firstNotNullOfOrNull { domainStore.parseAllowedHost(it.baseUrl)?.url?.trimEnd('/') }
                ?: "https://static.example"
            // Persist and notify only on an actual change, so repeated discoveries do not fire the
            // callback again.
            if (resUrl != resourceBaseUrl) {
                resourceBaseUrl = resUrl
                (preferenceStore.b as SharedPreferences).edit()
                    .putString("client.active_resource_base_url", resUrl.trimEnd('/'))
                    .apply()
                onResourceBaseChanged?.invoke(resUrl)
            }
        }
        lastError = null
        // Set last, after route and resource base are updated.
        activeGeneration = generation
        LiveLog.info("DomainRouter", "active api base=${resolution.baseUrl}")
    }

    private var lastSeenAt: Long? = null
    private var retryAfterUntil = 0L
    private var sequence = 0L
    private var lastError: IOException? = null
    private var lastRefreshAt = -1L
    private val failedBaseUrls = linkedMapOf<String, Long>()
    @Volatile private var lastResourceFailureAt = -1L

    suspend fun discoverDomains(generation: Long): Resolution {
        val cached = preferenceStore.R()
        val since = cached?.revision ?: 0L
        val start = TimeMark(seedManager.timeSource)

        // Fetch a fresh list from the seed manager, registering this job as its active fetch
        val fresh = coroutineScope {
            // Registering this job lets seedManager.cancelActive, also called from close, cancel
            // the fetch; any earlier fetch is cancelled first, so only one runs at a time.
            val job = currentCoroutineContext()[Job]!!
            val fetchGeneration = synchronized(seedManager.lock) {
                if (seedManager.closed) throw CancellationException("Seed manager closed")
                seedManager.cancelActive()
                seedManager.activeJob = job
                seedManager.generation
            }
            try {
                seedManager.fetchConfig(since, start.elapsed(seedManager.timeSource), fetchGeneration)
            } finally {
                synchronized(seedManager.lock) {
                    // Clear only if still ours; a newer discovery may already have replaced it.
                    if (seedManager.activeJob === job) seedManager.activeJob = null
                }
            }
        }
        // Shares stateLock with close, so a list fetched for an invalidated generation is never
        // cached.
        synchronized(stateLock) {
            checkNotInvalidated(generation)
            if (fresh != null) preferenceStore.a0(fresh)
        }
        // With no fresh list, the cache is used only if still unexpired; otherwise discovery
        // fails.
        val effective = fresh ?: run {
            if (cached == null || !FlagSets.isUnexpired(
                    cached,
                    (preferenceStore.b as SharedPreferences).getLong("client.domains_saved_at", 0L),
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
        // Expiry is checked again because probing can take long enough for the config to lapse.
        val expiredAt = (preferenceStore.b as SharedPreferences).getLong("client.domains_saved_at", 0L)
        if (!FlagSets.isUnexpired(effective, expiredAt, clock())) {
            throw IOException("Domain discovery failed: configuration expired during probing")
        }
        val baseUrl = domainStore.parseAllowedHost(best.baseUrl)!!.url.trimEnd('/')
        return Resolution(baseUrl, effective)
    }

    fun checkNotInvalidated(generation: Long) {
        // close increments the counter, so any discovery started before it fails here with
        // CancellationException.
        if (closed || generation != invalidationCounter.get()) {
            throw CancellationException("Domain discovery invalidated")
        }
    }

    suspend fun prefetchSeeds() {
        withContext(Dispatchers.IO) {
            // Discoveries run one at a time; the generation is read inside the lock so it matches
            // the discovery that applies it.
            discoveryLock.withLock {
                val generation = invalidationCounter.get()
                applyDiscovery(discoverDomains(generation), generation)
            }
        }
    }

    fun close() {
        synchronized(stateLock) {
            invalidationCounter.incrementAndGet()
            activeJob?.cancel(null)
            activeJob = null
            seedManager.cancelActive()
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
        val resourceBase = (if (normalizedBase.isBlank()) "https://static.example" else normalizedBase).trimEnd('/')
        if (url.isBlank() || resourceBase.isBlank()) return url
        val scheme = url.substringBefore(':', "").lowercase(Locale.ROOT)
        // Inline and local schemes are returned unchanged
        if (setOf("data", "blob", "file", "content", "android.resource").contains(scheme)) return url
        // Protocol-relative URLs such as "//host/p" are treated as https.
        val absolute = if (url.startsWith("//")) "https:$url" else url
        // A URL that URI cannot parse counts as not an avatar host.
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
            // If no relative part can be extracted, the URL is returned unchanged instead of being
            // rebased.
            relativeUrlOf("https:$url") ?: return url
        } else if (!url.startsWith("http://", ignoreCase = true) && !url.startsWith("https://", ignoreCase = true)) {
            if (url.startsWith('/')) url else "/$url"
        } else {
            relativeUrlOf(url) ?: return url
        }
        return resourceBase + path
    }
}
