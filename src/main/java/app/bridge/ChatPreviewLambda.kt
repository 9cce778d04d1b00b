/*
 * Builds a small JPEG data URL preview of an image file and reports code 0 to the callback. The
 * preview string is empty when decoding fails or throws.
 */
package app.bridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import app.live.fallback.BridgeCallback
import app.logging.LiveLog
import org.json.JSONObject
import java.io.ByteArrayOutputStream

fun chatPreview(
    filePath: String,
    callback: BridgeCallback
) {
    val preview = runCatching {
        val bounds = BitmapFactory.Options().apply {
            inJustDecodeBounds = true
        }
        // This first pass reads only the bounds, so no pixels are allocated. An unreadable file
        // leaves a width or height of zero or less, which gives no preview.
        BitmapFactory.decodeFile(filePath, bounds)
        val width = bounds.outWidth
        val height = bounds.outHeight
        if (width <= 0 || height <= 0) return@runCatching null

        val largestEdge = maxOf(width, height)
        var sampleSize = 1
        // A power-of-two sample size keeps the decoded longest edge at 960 or below. For example,
        // a 4000 px edge steps through 2000, 1000 and 500, which gives a sampleSize of 8.
        while (largestEdge / sampleSize > 960) sampleSize *= 2

        val decodeOptions = BitmapFactory.Options().apply {
            inSampleSize = sampleSize
        }
        val sampled = BitmapFactory.decodeFile(filePath, decodeOptions)
            ?: return@runCatching null
        val maxEdge = 480
        // The scale is capped at 1, so images already within 480 px keep their size. For example,
        // a 500x300 sample gives a scale of 0.96 and a size of 480x288.
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(sampled.width, sampled.height).coerceAtLeast(1))
        val targetWidth = (sampled.width * scale).toInt().coerceAtLeast(1)
        val targetHeight = (sampled.height * scale).toInt().coerceAtLeast(1)
        val scaled = if (targetWidth == sampled.width && targetHeight == sampled.height) {
            sampled
        } else {
            Bitmap.createScaledBitmap(sampled, targetWidth, targetHeight, true)
                .also { if (it !== sampled) sampled.recycle() }
        }
        val bytes = ByteArrayOutputStream()
        scaled.compress(Bitmap.CompressFormat.JPEG, 72, bytes)
        // Whichever bitmap was compressed is recycled once its bytes are written.
        if (scaled === sampled) sampled.recycle() else scaled.recycle()
        "data:image/jpeg;base64," +
            Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP)
    }.onFailure { error ->
        LiveLog.warn("BridgeDispatcher", "chat preview failed: ${error.message}", null)
    }.getOrNull().orEmpty()
    // Both path and url carry the input file path.
    callback(
        0,
        "success",
        JSONObject()
            .put("path", filePath)
            .put("url", filePath)
            .put("preview", preview)
    )
}
