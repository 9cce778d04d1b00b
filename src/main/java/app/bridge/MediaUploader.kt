/*
 * Uploads a local file through the runtime auth after staging it into the app cache directory, and
 * reports the response or an error code to the callback. Any staged copy is deleted in the finally
 * block on every path.
 */
package app.bridge

import app.api.ApiException
import app.files.FileStaging
import app.live.fallback.BridgeCallback
import app.live.resources.VersionInfo
import app.logging.LiveLog
import java.io.File

class MediaUploader(
    val filePath: String,
    val callback: BridgeCallback,
    val purpose: String,
    val versionInfo: VersionInfo
) {

    suspend fun execute() {
        var staged: File? = null
        try {
            val file = File(filePath)
            if (!file.exists() || !file.isFile) {
                callback(400, "file not found", null)
                return
            }
            val context = SdkRuntime.appContext ?: throw IllegalStateException("LiveSDK is not initialized")
            val dir = context.cacheDir
            val normalized = FileStaging.stage(file, dir, purpose)
            // Only a staged copy is removed afterwards, never the caller's original file.
            staged = if (normalized.staged) normalized.file else null
            val response = SdkRuntime.auth.uploadFile(normalized.file, purpose, normalized.contentType, versionInfo)
            // A missing or blank path counts as failure and is reported through the catch.
            check(!response.optString("path").isBlank()) { "upload response missing path" }
            callback(0, "success", response)
        } catch (error: Throwable) {
            LiveLog.error("BridgeDispatcher", "media_upload failed", error)
            // An ApiException status from 400 to 599 is passed on; for example, 404 stays 404,
            // while 302 or any other error becomes 500.
            val statusCode = (error as? ApiException)?.statusCode?.takeIf { it in 400..599 } ?: 500
            callback(statusCode, error.message ?: "upload failed", null)
        } finally {
            staged?.delete()
        }
    }
}
