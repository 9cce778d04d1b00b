/*
 * Maps each URL to a file in a per-kind cache folder, named by the URL's SHA-256 hex hash plus a
 * short extension, and fetches missing files over HTTP. loadOrDownload returns a cached non-empty
 * file at once. Otherwise it shares one Deferred per URL through inFlight, so concurrent callers
 * await the same load. download writes the body to a .tmp file and renames it, so the target name
 * only ever holds a complete, non-empty file.
 */
package app.live.resources

import android.content.Context
import app.gift.CacheEntryLoader
import app.gift.CleanupCallback
import app.gift.HexByteFormatter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap

/**
 * A disk cache of downloaded resource files (gift animations) keyed by URL. One download per URL
 * at a time; a failed download is tried once more, then fails.
 */
class LiveResourceManager(context: Context, kind: Int) {
    val dir = File(context.cacheDir, "live_resources_$kind")
    val http = HttpClientHolder(OkHttpClient())
    val inFlight = ConcurrentHashMap<String, Deferred<File>>()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    fun fileFor(url: String): File {
        val hash = MessageDigest.getInstance("SHA-256").digest(url.toByteArray()).joinToString("") { HexByteFormatter(it) }
        val ext = url.substringBefore('?').substringBefore('#').substringAfterLast('/').substringAfterLast('.', "")
        return File(dir, if (ext.isEmpty() || ext.length > 5) hash else "$hash.$ext")
    }

    /**
     * A zero-length file counts as not cached, so an empty leftover is fetched again.
     */
    fun isCached(url: String): Boolean = fileFor(url).let { it.isFile && it.length() > 0 }

    fun evictCachedFile(url: String): Boolean = fileFor(url).delete()

    suspend fun loadOrDownload(url: String): File {
        if (isCached(url)) return fileFor(url)
        // A caller that finds an entry awaits it. Otherwise a new async load is offered with
        // putIfAbsent. If another caller got in first, the new Deferred is cancelled and the
        // winner's is awaited, so only one load per URL stays alive.
        val load = inFlight[url] ?: scope.async { CacheEntryLoader(this@LiveResourceManager, url).load() as File }.let { created ->
            val raced = inFlight.putIfAbsent(url, created)
            if (raced != null) {
                created.cancel()
                raced
            } else {
                // Only the Deferred that won the map gets the completion hook. A normal completion
                // passes a fresh CancellationException in place of the null cause.
                created.invokeOnCompletion { CleanupCallback(this, url, created, 0).invoke(it ?: CancellationException()) }
                created
            }
        }
        return load.await()
    }

    /** Fetches url into the cache (write to a temp file, then rename). */
    fun download(url: String): File {
        val target = fileFor(url)
        dir.mkdirs()
        http.client.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} $url")
            val body = response.body ?: throw IOException("empty body $url")
            val tmp = File(dir, target.name + ".tmp")
            tmp.outputStream().use { out -> body.byteStream().copyTo(out) }
            // An empty body or a failed rename deletes the temp file and throws, leaving the
            // target untouched.
            if (tmp.length() == 0L || !tmp.renameTo(target)) {
                tmp.delete()
                throw IOException("download failed $url")
            }
        }
        return target
    }

    companion object {
        /**
         * Cancellation is rethrown, so it is never retried. Any other exception leads to exactly
         * one more download, and that second failure propagates to the caller.
         */
        suspend fun loadWithRetry(manager: LiveResourceManager, url: String): Any? = try {
            manager.download(url)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            manager.download(url)
        }
    }
}
