/*
 * Holds one client release: version, minimum supported code, download URL, package SHA-256, size,
 * notes and publish time.
 */
package app.domain

data class ClientReleaseInfo(
    val platform: String,
    val versionName: String,
    val versionCode: Long,
    val minSupportedVersionCode: Long,
    val downloadUrl: String,
    val packageSha256: String,
    val packageSizeBytes: Long,
    val releaseNotes: String,
    val publishedAt: Long,
)
