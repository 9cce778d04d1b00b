package util

import app.domain.ClientDomainsResponse

object FlagSets {
    /**
     * A saved domain list is usable while it was saved less than 24 h ago (and not in the future)
     * and its expiresAt (epoch seconds, 0 = never) lies ahead.
     */
    fun isUnexpired(resp: ClientDomainsResponse, savedAtMs: Long, nowMs: Long): Boolean =
        savedAtMs > 0L &&
            nowMs >= savedAtMs &&
            nowMs - savedAtMs < 86_400_000L &&
            resp.expiresAt >= 0L &&
            (resp.expiresAt == 0L || resp.expiresAt > nowMs / 1000)

    /** The bundled asset a gift source names ("asset://a.svga" or "file:///android_asset/a.svga"), or null. */
    fun assetName(source: String): String? = when {
        source.startsWith("asset://") -> source.removePrefix("asset://")
        source.startsWith("file:///android_asset/") -> source.removePrefix("file:///android_asset/")
        else -> null
    }?.takeIf { it.isNotBlank() }
}
