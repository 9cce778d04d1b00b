// Stand-in for the image-compress Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package k1

import android.graphics.Bitmap
import android.os.Handler
import java.io.ByteArrayOutputStream

/** The image-compress plugin: `d` is the handler results go back on. */
class w_2(val d: Handler) {
    companion object {
        /** Scales the bitmap down to fit maxWidth x maxHeight and encodes it as JPEG. */
        fun o(bitmap: Bitmap, maxWidth: Int, maxHeight: Int, quality: Int): ByteArray {
            val scale = minOf(1f, maxWidth.toFloat() / bitmap.width, maxHeight.toFloat() / bitmap.height)
            val scaled = if (scale >= 1f) bitmap else Bitmap.createScaledBitmap(
                bitmap, (bitmap.width * scale).toInt().coerceAtLeast(1), (bitmap.height * scale).toInt().coerceAtLeast(1), true
            )
            val out = ByteArrayOutputStream()
            scaled.compress(Bitmap.CompressFormat.JPEG, quality, out)
            return out.toByteArray()
        }
    }
}
