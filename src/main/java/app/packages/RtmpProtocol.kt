/*
 * Fetches the H5 package and keeps it under filesDir/live_h5. The Mutex serializes getModule, so
 * only one fetch runs at a time, and module with moduleGeneration caches the result per runtime
 * generation. fetchLatest tries each distinct non-blank base in order. download reads the
 * latest-package JSON, returns early when that version's folder already holds index.html, and
 * otherwise unzips into <version>.part before renaming it into place. When every base fails, the
 * highest-numbered unpacked folder that has an index.html is used instead.
 */
package app.packages

import android.content.Context
import app.live.resources.HttpClientHolder
import app.logging.LiveLog
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import java.util.zip.ZipInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * The H5 web package: asks the API server (then each fallback base) for the latest package,
 * unpacks its zip under filesDir/live_h5/<version>/ and serves that folder's index.html as the
 * entry. Offline, the newest package unpacked before is used.
 */
class RtmpProtocol(
    private val context: Context,
    private val currentBaseUrl: () -> String,
    private val fallbackBaseUrls: () -> List<String>,
) : PackageRepository {
    /**
     * One client with fixed timeouts serves both the JSON query and the zip download; httpHolder
     * exposes it.
     */
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()
    override val httpHolder: Any = HttpClientHolder(http)
    private val root = File(context.filesDir, "live_h5")
    private val lock = Mutex()
    @Volatile private var module: File? = null
    @Volatile private var moduleGeneration = -1L

    /**
     * Example: with a module fetched for generation 3, getModule(2) and getModule(3) reuse it,
     * while getModule(4) fetches again and sets moduleGeneration to 4.
     */
    override suspend fun getModule(generation: Long): File = lock.withLock {
        // A package fetched for this generation or a newer one is reused; a new runtime checks again.
        module?.takeIf { generation <= moduleGeneration }?.let { return@withLock it }
        val fetched = withContext(Dispatchers.IO) { fetchLatest() }
        module = fetched
        moduleGeneration = maxOf(generation, moduleGeneration)
        fetched
    }

    /**
     * entry passes the cached generation, or 0 while none is held (the field starts at -1). It
     * therefore reuses any held module and only fetches when none exists yet.
     */
    override suspend fun entry(): String =
        "file://" + File(getModule(maxOf(moduleGeneration, 0L)), ENTRY_FILE).absolutePath

    private fun fetchLatest(): File {
        var failure: Exception? = null
        // The current base comes first, then the fallbacks. Blank entries are dropped, and
        // duplicates keep their first position.
        val bases = (listOf(currentBaseUrl()) + fallbackBaseUrls()).filter { it.isNotBlank() }.distinct()
        for (base in bases) {
            try {
                return download(base.trimEnd('/'))
            } catch (e: Exception) {
                LiveLog.warn(TAG, "package fetch failed base=$base: ${e.message}", null)
                failure = e
            }
        }
        // failure holds the last base's exception and becomes the cause when nothing is unpacked
        // either.
        return newestUnpacked() ?: throw IOException("web package unavailable", failure)
    }

    private fun download(base: String): File {
        val body = get("$base$LATEST_PATH").string()
        // Accepts the fields either wrapped in a "data" object or at the top level.
        val json = JSONObject(body).let { it.optJSONObject("data") ?: it }
        val version = json.getLong("version")
        val dir = File(root, version.toString())
        if (File(dir, ENTRY_FILE).isFile) return dir
        // A URL not starting with "http" is resolved against the base, with its leading slashes
        // trimmed.
        val url = json.getString("url").let { if (it.startsWith("http")) it else "$base/${it.trimStart('/')}" }
        // Staging is wiped and recreated, so files left by an interrupted attempt never mix in.
        val staging = File(root, "$version.part").apply { deleteRecursively(); mkdirs() }
        ZipInputStream(get(url).byteStream()).use { zip ->
            generateSequence { zip.nextEntry }.forEach { entry ->
                val target = File(staging, entry.name)
                // Entries that would land outside the package folder are skipped.
                if (!target.canonicalPath.startsWith(staging.canonicalPath + File.separator)) return@forEach
                if (entry.isDirectory) target.mkdirs()
                else target.apply { parentFile?.mkdirs() }.outputStream().use { zip.copyTo(it) }
            }
        }
        // A zip without index.html at its root is rejected before the installed folder is touched.
        if (!File(staging, ENTRY_FILE).isFile) throw IOException("package $version has no $ENTRY_FILE")
        // The old folder (present but without index.html) is removed, so the rename has a free
        // target.
        dir.deleteRecursively()
        if (!staging.renameTo(dir)) throw IOException("cannot install package $version")
        LiveLog.info(TAG, "web package $version installed")
        return dir
    }

    /**
     * A failed response is closed before throwing. On success the open body is returned and the
     * caller consumes it, through string() or the zip's use block.
     */
    private fun get(url: String) = http.newCall(Request.Builder().url(url).build()).execute().let { response ->
        if (!response.isSuccessful) {
            response.close()
            throw IOException("HTTP ${response.code} for $url")
        }
        response.body ?: throw IOException("empty body for $url")
    }

    /**
     * Only folders with numeric names and an index.html count, compared as numbers, so "12" beats
     * "9". A missing root gives null.
     */
    private fun newestUnpacked(): File? = root.listFiles()
        ?.filter { it.name.toLongOrNull() != null && File(it, ENTRY_FILE).isFile }
        ?.maxByOrNull { it.name.toLong() }

    private companion object {
        const val TAG = "RtmpProtocol"
        const val LATEST_PATH = "/h5/api/v1/package/latest"
        const val ENTRY_FILE = "index.html"
    }
}
