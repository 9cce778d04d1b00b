package app.request

/** The SDK and H5 versions a request carries as its tag. */
interface VersionRequest {
    val sdkVersion: String
    val h5Version: String
    val h5VersionCode: Long
}
