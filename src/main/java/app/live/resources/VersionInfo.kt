package app.live.resources

import app.request.VersionRequest

/** The SDK version and the loaded H5 package version, tagged on API requests and told to the page. */
data class VersionInfo(
    override val h5Version: String = "",
    override val h5VersionCode: Long = 0L,
    override val sdkVersion: String = SDK_VERSION,
) : VersionRequest {
    companion object {
        const val SDK_VERSION = "1.0.0"
    }
}
