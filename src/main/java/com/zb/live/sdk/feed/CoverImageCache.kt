/*
 * Keeps decoded cover bitmaps in a size-bounded in-memory cache keyed by URL, and fills it by
 * downloading and decoding on the calling thread. Concurrent loads of the same URL share one lock
 * from `inFlight`, so only one of them hits the network and the rest read the cached result.
 * `prefetch` runs `loadBlocking` on the IO dispatcher, with `prefetchPermits` allowing at most two
 * downloads at a time.
 */
package com.zb.live.sdk.feed

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.LruCache
import app.logging.LiveLog
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.sync.Semaphore

object CoverImageCache {
    private const val TAG = "CoverCache"
    const val CONNECT_TIMEOUT_MS = 5_000
    const val READ_TIMEOUT_MS = 5_000
    const val MAX_PREFETCH_CONCURRENCY = 2

    /**
     * Sizes are in KB: the budget is one sixteenth of the max heap, with a floor of 12. For
     * example, a 256 MB heap gives 262144 / 16 = 16384 KB, and a 720x1280 ARGB_8888 bitmap costs
     * 3686400 / 1024 = 3600 KB.
     */
    private val memory: LruCache<String, Bitmap> = object : LruCache<String, Bitmap>(
        maxOf(12, (Runtime.getRuntime().maxMemory() / 1024 / 16).toInt()),
    ) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount / 1024
    }
    /**
     * Maps a URL to the lock object used while it is being loaded, and is emptied for that URL
     * once the attempt ends.
     */
    private val inFlight = ConcurrentHashMap<String, Any>()
    private val prefetchPermits = Semaphore(MAX_PREFETCH_CONCURRENCY)

    fun get(url: String): Bitmap? {
        if (url.isBlank()) {
            return null
        }
        return memory.get(url)
    }

    /** 阻塞拉取封面；须在 IO 线程调用。 */
    fun loadBlocking(url: String): Bitmap? {
        if (url.isBlank()) {
            return null
        }
        get(url)?.let { return it }
        // Callers racing on one URL get the same lock object from `getOrPut`, so their downloads
        // run one after another.
        val lock = inFlight.getOrPut(url) { Any() }
        synchronized(lock) {
            get(url)?.let { return it }
            // Network and decode exceptions are logged and turned into null. A null from
            // `decodeStream` is not cached either.
            return runCatching {
                val connection = URL(url).openConnection()
                connection.connectTimeout = CONNECT_TIMEOUT_MS
                connection.readTimeout = READ_TIMEOUT_MS
                connection.useCaches = true
                try {
                    connection.getInputStream().use { stream ->
                        BitmapFactory.decodeStream(stream)
                    }
                } finally {
                    (connection as? HttpURLConnection)?.disconnect()
                }
            }.onFailure { error ->
                LiveLog.warn(TAG, "decode failed url=$url msg=${error.message}", null)
            }.getOrNull()?.also { bitmap ->
                put(url, bitmap)
            }.also {
                // Runs after success or failure, so a later call creates a fresh lock and tries
                // again.
                inFlight.remove(url)
            }
        }
    }

    /**
     * Returns the list of loaded bitmaps, with null where a load failed.
     */
    suspend fun prefetch(urls: List<String>) = coroutineScope {
        urls.asSequence()
            .filter { it.isNotBlank() && get(it) == null }
            .distinct()
            .map { url ->
                async(Dispatchers.IO) {
                    prefetchPermits.acquire()
                    try {
                        // Skips the download if the scope was cancelled while this coroutine
                        // waited for a permit.
                        ensureActive()
                        loadBlocking(url)
                    } finally {
                        prefetchPermits.release()
                    }
                }
            }
            .toList()
            .awaitAll()
    }

    fun put(url: String, bitmap: Bitmap) {
        if (url.isBlank()) {
            return
        }
        memory.put(url, bitmap)
    }
}
