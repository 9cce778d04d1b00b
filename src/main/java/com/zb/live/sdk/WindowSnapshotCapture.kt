package com.zb.live.sdk

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.Window
import app.logging.LiveLog
import kotlin.jvm.internal.Ref
import kotlin.math.sqrt

/**
 * One-shot, non-blocking capture of a window's visible frame.
 *
 * On API 26 and later the window is copied with PixelCopy, then every visible
 * SurfaceView is copied in turn and drawn behind the content already on the
 * canvas (DST_OVER). Only one copy is in flight at any time. Below API 26 the
 * decor view is drawn into a canvas, which is only done when no SurfaceView is
 * shown.
 *
 * Completions that arrive after the timeout, after cancellation or after an
 * earlier completion are ignored via the `finished` latch.
 */
internal class WindowSnapshotCapture(
    internal val copier: Copier = PlatformCopier,

    internal val handler: Handler = Handler(Looper.getMainLooper()),
) {

    /**
     * Seam over the two asynchronous copy requests. `done` receives
     * PixelCopy status constants. Production implementation is
     * [PlatformCopier].
     */
    interface Copier {
        fun surface(view: SurfaceView, bitmap: Bitmap, done: (Int) -> Unit)
        fun window(window: Window, bitmap: Bitmap, done: (Int) -> Unit)
    }

    /**
     * [done] is invoked at most once with the captured bitmap, or null when no
     * snapshot is available (window not laid out, guarded exception, failed or
     * timed-out copy, or surfaces shown below API 26). Returns a cancel
     * function: cancellation marks the capture finished, so a late completion
     * is ignored and `done` never runs.
     */
    fun capture(window: Window, done: (Bitmap?) -> Unit): () -> Unit {
        val decor = window.decorView
        var finished = false
        // The lateinit is required because finish refers to the runnable, which is assigned before
        // any path can call finish.
        lateinit var timeout: Runnable

        fun finish(captured: Bitmap?) {
            if (finished) return
            finished = true
            handler.removeCallbacks(timeout)
            done(captured)
        }

        /**
         * Runs [block]; a RuntimeException or OutOfMemoryError completes the
         * capture with no snapshot instead of propagating.
         */
        fun guard(block: () -> Unit) {
            try {
                block()
            } catch (e: RuntimeException) {
                LiveLog.warn(TAG, "Snapshot unavailable: ${e.message}", null)
                finish(null)
            } catch (e: OutOfMemoryError) {
                finish(null)
            }
        }

        // Safety timeout: a capture that has not completed in time yields no snapshot.
        timeout = Runnable {
            LiveLog.warn(TAG, "Snapshot timed out; using opaque cover", null)
            finish(null)
        }
        // One timeout covers the whole chain of copies, not each copy; finish removes it.
        handler.postDelayed(timeout, TIMEOUT_MS)
        // Cancelling sets the latch without calling done.
        val cancel = {
            finished = true
            handler.removeCallbacks(timeout)
        }

        if (decor.width <= 0 || decor.height <= 0) {
            // The decor is not laid out yet, so there is nothing to capture.
            finish(null)
            return cancel
        }

        // Copies the remaining surfaces one at a time and draws each behind
        // what is already on the canvas, clipped to its visible part.
        fun nextLayer(
            i: Iterator<SurfaceView>,
            rootAbs: IntArray,
            bitmap: Bitmap,
            canvas: Canvas,
            paint: Paint,
        ) {
            // Stops the chain once the timeout, cancellation or a failure has finished the
            // capture, so no further copies are requested.
            if (finished) return
            if (!i.hasNext()) {
                finish(bitmap)
                return
            }
            guard {
                val surfaceView = i.next()
                val localVisible = Rect()
                if (!surfaceView.getLocalVisibleRect(localVisible)) {
                    nextLayer(i, rootAbs, bitmap, canvas, paint)
                    return@guard
                }
                val abs = IntArray(2).also(surfaceView::getLocationInWindow)
                val destination = Rect(
                    (abs[0] - rootAbs[0]),
                    (abs[1] - rootAbs[1]),
                    (abs[0] - rootAbs[0]) + surfaceView.width,
                    (abs[1] - rootAbs[1]) + surfaceView.height,
                )
                // Moves the visible part into decor coordinates so the clip matches the
                // destination; hidden parts of the surface are not drawn.
                localVisible.offset(abs[0] - rootAbs[0], abs[1] - rootAbs[1])
                val layer = allocate(surfaceView.width, surfaceView.height)
                copier.surface(surfaceView, layer) handled@{ status ->
                    if (finished) return@handled
                    // This callback runs after the outer guard has returned, so it needs its own
                    // guard to turn exceptions into a null result.
                    guard body@{
                        if (status != PixelCopy.SUCCESS) {
                            LiveLog.warn(TAG, "Surface copy failed ($status); using opaque cover", null)
                            finish(null)
                            return@body
                        }
                        val saved = canvas.save()
                        canvas.clipRect(localVisible)
                        // With a null source rect, the whole reduced layer is stretched to the
                        // surface's full destination.
                        canvas.drawBitmap(layer, null, destination, paint)
                        canvas.restoreToCount(saved)
                        nextLayer(i, rootAbs, bitmap, canvas, paint)
                    }
                }
            }
        }

        guard {
            val bitmap = allocate(decor.width, decor.height)
            val surfaces = mutableListOf<SurfaceView>()
            fun recurse(it: View) {
                // A hidden or fully transparent view is skipped together with all its descendants.
                if (!it.isShown || it.alpha <= 0f) return
                // Zero-sized surfaces are left out, so allocate never sees an empty surface.
                if (it is SurfaceView && it.width > 0 && it.height > 0) surfaces.add(it)
                if (it is ViewGroup) (0 until it.childCount).forEach { i -> recurse(it.getChildAt(i)) }
            }
            recurse(decor)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Drawing the views leaves surfaces blank, so it is only used when none is shown.
                if (surfaces.isEmpty()) {
                    val canvas = Canvas(bitmap)
                    // Views draw in decor coordinates; the scale maps them onto the possibly
                    // smaller bitmap.
                    canvas.scale(
                        bitmap.width.toFloat() / decor.width.toFloat(),
                        bitmap.height.toFloat() / decor.height.toFloat(),
                    )
                    decor.draw(canvas)
                    finish(bitmap)
                } else {
                    finish(null)
                }
                return@guard
            }
            // Topmost surface first, because each layer is drawn behind the earlier ones.
            val i = surfaces.asReversed().iterator()
            // Surface positions are taken relative to the decor, because the bitmap's origin is
            // the decor's corner.
            val rootAbs = IntArray(2).also(decor::getLocationInWindow)
            val canvas = Canvas(bitmap).also {
                it.scale(
                    bitmap.width.toFloat() / decor.width.toFloat(),
                    bitmap.height.toFloat() / decor.height.toFloat(),
                )
            }
            // DST_OVER keeps existing pixels and lets a layer show only where the canvas is still
            // transparent, such as the holes the window copy leaves for surfaces.
            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
                .apply { xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER) }
            copier.window(window, bitmap) handled@{ status ->
                if (finished) return@handled
                if (status != PixelCopy.SUCCESS) {
                    LiveLog.warn(TAG, "Window copy failed ($status); using opaque cover", null)
                    finish(null)
                    return@handled
                }
                nextLayer(i, rootAbs, bitmap, canvas, paint)
            }
        }
        return cancel
    }

    private fun allocate(width: Int, height: Int): Bitmap {
        // Shrink only when needed so the bitmap stays within about two million pixels.
        val widthD = width.toDouble()
        val heightD = height.toDouble()
        // Example: a 1080x2400 window is 2,592,000 pixels, so the scale is about 0.878 and the
        // bitmap is 948x2108. A zero-sized input divides to infinity, which clamps to 1.0.
        val scale = minOf(1.0, sqrt(2_000_000.0 / (widthD * heightD)))
        val scaledWidth = (widthD * scale).toInt()
        val scaledHeight = (heightD * scale).toInt()
        return Bitmap.createBitmap(
            if (scaledWidth < 1) 1 else scaledWidth, // never ask the bitmap engine for width 0
            if (scaledHeight < 1) 1 else scaledHeight,
            Bitmap.Config.ARGB_8888,
        )
    }

    object PlatformCopier : Copier {
        // Copy results are delivered on the main thread.
        private val handler = Handler(Looper.getMainLooper())

        override fun surface(view: SurfaceView, bitmap: Bitmap, done: (Int) -> Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // PixelCopy for a SurfaceView needs API 24; below that, failure is reported
                // immediately on the caller's thread.
                PixelCopy.request(view, bitmap, PixelCopyListener(done, 0), handler)
            } else {
                done(PixelCopy.ERROR_SOURCE_INVALID)
            }
        }

        override fun window(window: Window, bitmap: Bitmap, done: (Int) -> Unit) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val decor = window.decorView
                PixelCopy.request(
                    window,
                    Rect(0, 0, decor.width, decor.height),
                    bitmap,
                    PixelCopyListener(done, 1),
                    handler,
                )
            } else {
                done(PixelCopy.ERROR_SOURCE_INVALID)
            }
        }

        @JvmStatic
        fun onSurfaceCopied(done: (Int) -> Unit, status: Int) = done(status)

        @JvmStatic
        fun onWindowCopied(done: (Int) -> Unit, status: Int) = done(status)
    }

    companion object {
        private const val TAG = "WindowSnapshotCapture"
        private const val TIMEOUT_MS = 500L

        /** The capture timeout: completes with no snapshot unless the capture already finished. */
        @JvmStatic
        fun onTimeout(finished: Ref.BooleanRef?, capture: WindowSnapshotCapture?, timeout: Ref.ObjectRef<*>, done: Function1<*, *>) {
            LiveLog.warn(TAG, "Snapshot timed out; using opaque cover", null)
            if (finished == null || finished.element) return
            finished.element = true
            (timeout.element as? Runnable)?.let { capture?.handler?.removeCallbacks(it) }
            @Suppress("UNCHECKED_CAST")
            (done as (Bitmap?) -> Unit)(null)
        }
    }

}
