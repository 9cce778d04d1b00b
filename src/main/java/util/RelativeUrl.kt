package util

import java.net.URI

/**
 * The path, query and fragment of an absolute URL ("/" for an empty path), or null when the URL
 * cannot be parsed or has no host.
 */
fun relativeUrlOf(url: String): String? {
    val uri = runCatching { URI(url) }.getOrNull() ?: return null
    if (uri.host.isNullOrBlank()) return null
    val path = uri.rawPath.orEmpty().ifEmpty { "/" }
    val query = uri.rawQuery?.let { "?$it" }.orEmpty()
    val fragment = uri.rawFragment?.let { "#$it" }.orEmpty()
    return path + query + fragment
}
