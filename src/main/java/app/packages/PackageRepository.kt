package app.packages

import java.io.File

/**
 * The H5 web package the container loads (SdkRuntime.packages); [RtmpProtocol] serves it.
 */
interface PackageRepository {
    /** Holds the package HTTP client, so a network change can drop its pooled connections. */
    val httpHolder: Any

    /** Makes sure the package for this runtime generation is on disk and returns its folder. */
    suspend fun getModule(generation: Long): File

    /** The file:// URL of the package's index.html. */
    suspend fun entry(): String
}
