/*
 * A non-file entry, or any failure to read or parse the manifest, gives a VersionInfo with an
 * empty url and version 0 rather than stopping the load.
 */
package com.zb.live.sdk

import android.content.Context
import android.net.Uri
import app.bridge.SdkRuntime
import app.live.resources.VersionInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Reads the manifest next to a file:// entry (from assets or disk), then loads the entry on the main thread.
internal suspend fun loadEntryFromManifest(
    appContext: Context,
    fragment: LiveContainerFragment,
    loadGeneration: Int,
) {
    val entryUrl = SdkRuntime.packages.entry()
    val manifest = runCatching {
        val entryUri = Uri.parse(entryUrl)
        if (entryUri.scheme != "file") return@runCatching null
        val assetPath = entryUri.path?.substringBeforeLast('/') ?: return@runCatching null
        val manifestPath = "$assetPath/manifest.json"
        // Paths under /android_asset/ are opened through AssetManager with that prefix removed;
        // other paths are read straight from disk.
        val manifestText = if (manifestPath.startsWith("/android_asset/")) {
            appContext.assets.open(manifestPath.substringAfter("/android_asset/"))
                .bufferedReader(Charsets.UTF_8)
                .use { it.readText() }
        } else {
            File(manifestPath).readText()
        }
        util.SdkHelpers.parsePackageManifest(manifestText)
    }.getOrNull()
    val versionInfo = VersionInfo(manifest?.url.orEmpty(), manifest?.version ?: 0L, 1)
    withContext(Dispatchers.Main) {
        loadResolvedEntry(fragment, loadGeneration, versionInfo, entryUrl)
    }
}
