package app.live.resources

import app.request.VersionRequest

/** The SDK version and the loaded H5 package version, tagged on API requests and told to the page. */
data class VersionInfo(
    override val h5Version: String = "",
    override val h5VersionCode: Long = 0L,
    override val sdkVersion: String = SDK_VERSION,
) : VersionRequest {
    /** The manifest loader's form; its third argument (always 1) carries nothing that is read. */
    constructor(h5Version: String, h5VersionCode: Long, @Suppress("UNUSED_PARAMETER") flags: Int) : this(h5Version, h5VersionCode)

    companion object {
        const val SDK_VERSION = "1.0.0"
    }
}
