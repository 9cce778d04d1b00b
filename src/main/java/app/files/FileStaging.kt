package app.files

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File
import java.net.URLConnection

/** An upload ready to send: [staged] marks a temporary copy the caller deletes afterwards. */
data class StagedFile(
    val staged: Boolean,
    val file: File,
    val contentType: String,
)

object FileStaging {
    private val passThroughImages = setOf("image/jpeg", "image/png", "image/webp", "image/gif")

    /**
     * Images in a format the server may not read (HEIC and the like) are re-encoded as JPEG into
     * [dir]; every other file is sent as it is, typed by its name.
     */
    fun stage(file: File, dir: File, purpose: String): StagedFile {
        val contentType = URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"
        if (!contentType.startsWith("image/") || contentType in passThroughImages) {
            return StagedFile(false, file, contentType)
        }
        val bitmap = BitmapFactory.decodeFile(file.path) ?: return StagedFile(false, file, contentType)
        val out = File(dir, "upload_${purpose}_${System.currentTimeMillis()}.jpg")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        bitmap.recycle()
        return StagedFile(true, out, "image/jpeg")
    }
}
