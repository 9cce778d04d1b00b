package com.zb.live.sdk

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.view.View
import app.logging.LiveLog
import kotlin.math.sqrt

/**
 * View that draws a snapshot of another view, scaled to fill its own bounds.
 */
class WindowSnapshotCover(context: Context) : View(context) {
    private var snapshot: Bitmap? = null
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val destination = Rect()

    /**
     * Draws [source] into a new snapshot, scaled down to at most about two
     * million pixels. Does nothing while [source] has no size; on failure the
     * previous snapshot is kept.
     */
    fun capture(source: View) {
        // While the source has no size, the previous snapshot stays.
        if (source.width <= 0 || source.height <= 0) return
        // Example: a 1080x2400 source is 2,592,000 pixels, so the scale is about 0.878 and the
        // bitmap is 948x2108.
        val scale = minOf(1.0, sqrt(2_000_000.0 / (source.width.toDouble() * source.height.toDouble())))
        val bitmapWidth = (source.width * scale).toInt().coerceAtLeast(1)
        val bitmapHeight = (source.height * scale).toInt().coerceAtLeast(1)
        try {
            val bitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.scale(
                bitmapWidth.toFloat() / source.width,
                bitmapHeight.toFloat() / source.height,
            )
            source.draw(canvas)
            // The snapshot is replaced only after drawing succeeds, so an exception leaves the
            // previous one shown.
            snapshot = bitmap
            invalidate()
        } catch (e: RuntimeException) {
            LiveLog.warn("WindowSnapshotCover", "Snapshot unavailable: ${e.message}", null)
        } catch (e: OutOfMemoryError) {
            LiveLog.warn("WindowSnapshotCover", "Snapshot unavailable: low memory", null)
        }
    }

    val hasSnapshot: Boolean get() = snapshot != null

    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val bitmap = snapshot ?: return
        // The snapshot is stretched to this view's bounds, and its aspect ratio is not kept.
        destination.set(0, 0, width, height)
        canvas.drawBitmap(bitmap, null, destination, paint)
    }

    /** Drops the current snapshot. */
    fun release() {
        snapshot = null
        invalidate()
    }

    fun setSnapshot(bitmap: Bitmap) {
        snapshot = bitmap
        invalidate()
    }
}
