/*
 * Wraps one cache key so it can be loaded later through loadWithRetry.
 */
package app.gift

import app.live.resources.LiveResourceManager

class CacheEntryLoader(private val cache: LiveResourceManager, private val key: String) { suspend fun load(): Any? = LiveResourceManager.loadWithRetry(cache, key) }
