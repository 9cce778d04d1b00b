package com.zb.live.sdk

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.view.Window
import android.webkit.WebView
import android.widget.FrameLayout
import app.logging.LiveLog
import kotlin.jvm.internal.Ref

/**
 * Covers the host with a snapshot or an opaque backdrop while room content
 * moves between surfaces, and removes the cover only after the destination
 * has drawn a frame.
 *
 * @param host Overlay that receives the cover.
 */
internal class RoomDialogTransition(
    private val host: FrameLayout,
    private val frameReady: (View, () -> Unit) -> Unit = ::afterWindowFrame,
    private val webReady: (WebView, () -> Unit) -> Unit = ::afterWebFrame,
    rehostedView: View? = null,
    private val snapshotWindow: Window? = null,
    private val captureWindow: (Window, (Bitmap?) -> Unit) -> () -> Unit =
        { window, done -> WindowSnapshotCapture().capture(window, done) },
) {
    val retainsPage = rehostedView != null || snapshotWindow != null
    private val cover = WindowSnapshotCover(host.context).apply {
        // A retained page keeps the host's colour as backdrop; otherwise the cover is black.
        setBackgroundColor(
            if (retainsPage) (host.background as? ColorDrawable)?.color ?: Color.BLACK else Color.BLACK,
        )
        // Capture the rehosted view up front.
        rehostedView?.let { capture(it) }
        // A clickable cover consumes touches, so content underneath gets no taps during the
        // transition.
        isClickable = true
    }
    private val pendingTimeouts = linkedSetOf<Runnable>()
    private var cancelCapture: (() -> Unit)? = null
    private var contentChangeStarted = false
    private var disposed = false
    var exitRequested = false
        private set
    private var generation = 0
    private var resumeContentAfterPaint = false
    var returning = false
        private set

    init {
        showCover()
    }

    /**
     * Prepares the replacement content before its host is attached.
     *
     * Without a snapshot window [ready] runs at once; otherwise the window is
     * captured first and the snapshot, if any, is shown on the cover.
     */
    fun prepare(ready: () -> Unit) {
        if (disposed) return
        val window = snapshotWindow
        if (window == null) {
            ready()
            return
        }
        // If the transition is disposed or a new cover request starts before capture finishes,
        // ready never runs.
        val capturedGeneration = generation
        // Kept so dispose can cancel a capture that is still in flight.
        cancelCapture = captureWindow(window) { bitmap ->
            if (active(capturedGeneration)) {
                bitmap?.let(cover::setSnapshot)
                ready()
            }
        }
    }

    /**
     * Runs [moveSurface] once the host has drawn a frame.
     */
    fun present(moveSurface: () -> Unit) =
        awaitFrame(generation, { ready -> frameReady(host, ready) }, moveSurface)

    /**
     * Shows the cover and runs [changeContent] once the cover has been drawn.
     */
    fun coverBeforeContentChange(immediate: Boolean = true, changeContent: () -> Unit) {
        if (disposed) return
        exitRequested = true
        // While returning, restore already owns the cover and its removal, so the content changes
        // right away.
        if (returning) {
            changeContent()
            return
        }
        // When not immediate, the cover stays up after the change until revealAfterContentChange
        // removes it.
        resumeContentAfterPaint = !immediate
        // Reset so revealAfterContentChange cannot remove the cover before this change has
        // actually run.
        contentChangeStarted = false
        val capturedGeneration = ++generation
        showCover()
        awaitFrame(capturedGeneration, { ready -> frameReady(host, ready) }) {
            contentChangeStarted = true
            changeContent()
        }
    }

    /**
     * Moves the web view back with [moveSurface] behind the cover and runs
     * [dismiss] once the web view, or the hidden destination while the web view
     * is not shown, has drawn a frame.
     */
    fun restore(
        webView: WebView,
        moveSurface: () -> Unit,
        dismiss: () -> Unit,
        hiddenDestination: View? = null,
    ) {
        if (disposed || returning) return
        returning = true
        // A new sequence makes pending waits from earlier cover or reveal calls stale; both nested
        // waits share it, so a later dispose cancels either one.
        val sequence = generation + 1
        generation = sequence
        showCover()
        awaitFrame(sequence, { ready -> frameReady(host, ready) }) {
            moveSurface()
            // A web view that is not shown may never draw, so the hidden destination's frame is
            // awaited instead.
            if (hiddenDestination == null || webView.isShown) {
                awaitFrame(sequence, { ready -> webReady(webView, ready) }, dismiss)
            } else {
                awaitFrame(sequence, { ready -> frameReady(hiddenDestination, ready) }, dismiss)
            }
        }
    }

    /**
     * Removes the cover once the web view has drawn a frame.
     */
    fun reveal(webView: WebView) {
        // Any request to exit or return keeps the cover, and a cover that is not attached has
        // nothing to remove.
        if (disposed || exitRequested || returning || cover.parent == null) return
        // Reuses the current generation, so a later cover request makes this removal stale.
        awaitFrame(generation, { ready -> webReady(webView, ready) }) {
            host.removeView(cover)
            cover.release()
        }
    }

    /**
     * Removes the cover after a content change that deferred it, once the web
     * view has drawn a frame.
     */
    fun revealAfterContentChange(webView: WebView) {
        if (disposed || returning || !resumeContentAfterPaint || !contentChangeStarted) return
        awaitFrame(generation, { ready -> webReady(webView, ready) }) {
            resumeContentAfterPaint = false
            contentChangeStarted = false
            // Clearing these lets a later reveal or content change start from a clean state.
            exitRequested = false
            host.removeView(cover)
            cover.release()
        }
    }

    fun dispose() {
        disposed = true
        // Makes every pending capture and frame wait stale before their callbacks are removed.
        generation++
        cancelCapture?.invoke()
        cancelCapture = null
        pendingTimeouts.forEach(host::removeCallbacks)
        pendingTimeouts.clear()
        host.removeView(cover)
        cover.release()
    }

    private fun awaitFrame(
        sequence: Int,
        waitForFrame: (ready: () -> Unit) -> Unit,
        complete: () -> Unit,
    ) {
        // Shared by the timeout and the frame callback so that whichever fires first completes the
        // wait and the other does nothing.
        val finished = BooleanArray(1)
        // Declared first so the Runnable can pass itself to finish and be removed from
        // pendingTimeouts.
        lateinit var timeout: Runnable
        timeout = Runnable {
            if (active(sequence)) {
                LiveLog.warn("RoomDialogTransition", "Frame wait timed out; completing handoff", null)
            }
            // The timeout finishes even when the wait is stale so its bookkeeping is cleared;
            // complete still runs only while the sequence is current.
            finish(sequence, finished, timeout, complete)
        }
        pendingTimeouts += timeout
        // If neither frame callback fires, the handoff completes after 1000 ms rather than leaving
        // the cover up.
        host.postDelayed(timeout, FRAME_TIMEOUT_MS)
        waitForFrame { finish(sequence, finished, timeout, complete) }
    }

    // Each new cover request and dispose bump generation, so any wait started under an older value
    // is dropped without running its completion.
    private fun active(sequence: Int): Boolean = !disposed && sequence == generation

    private fun finish(
        sequence: Int,
        finished: BooleanArray,
        timeout: Runnable,
        complete: () -> Unit,
    ) {
        // Guards against both the timeout and the frame callback completing the same wait.
        if (finished[0]) return
        finished[0] = true
        host.removeCallbacks(timeout)
        pendingTimeouts -= timeout
        if (active(sequence)) complete()
    }

    private fun showCover() {
        if (cover.parent == null) {
            // Without an origin snapshot the replacement is a fresh content host.
            // Capture it while it is attached but before z-order raises the cover.
            if (retainsPage && !cover.hasSnapshot) cover.capture(host)
            host.addView(cover, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ))
        }
        // Runs even when already attached, so the cover stays above views added to the host after
        // it.
        cover.bringToFront()
    }

    companion object {
        /** Completes a frame wait whose callbacks never fire. */
        private const val FRAME_TIMEOUT_MS = 1_000L

        /** One frame wait's end (the timeout's or the frame's, whichever comes first), with boxed state. */
        @JvmStatic
        fun awaitFrameStep(
            transition: RoomDialogTransition,
            sequence: Int,
            finished: Ref.BooleanRef,
            timeout: Ref.ObjectRef<Runnable>,
            complete: () -> Unit,
        ) {
            if (finished.element) return
            finished.element = true
            transition.host.removeCallbacks(timeout.element)
            transition.pendingTimeouts -= timeout.element
            if (transition.active(sequence)) complete()
        }

        /**
         * Waits for layout, then for the WebView's visual state callback, then
         * for a committed window frame.
         */
        private fun afterWebFrame(view: WebView, ready: () -> Unit) {
            // Not laid out yet or a layout is pending: wait for the next layout before asking the
            // renderer.
            if (view.isLaidOut && !view.isLayoutRequested) {
                // The callback fires once content present at the time of the request is drawn;
                // then the window frame is awaited as well.
                view.postVisualStateCallback(
                    0L,
                    object : WebView.VisualStateCallback() {
                        override fun onComplete(requestId: Long) {
                            afterWindowFrame(view, ready)
                        }
                    },
                )
            } else {
                view.addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            changedView: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            // One-shot: only the first layout after the wait begins starts the
                            // frame wait.
                            changedView.removeOnLayoutChangeListener(this)
                            view.postVisualStateCallback(
                                0L,
                                object : WebView.VisualStateCallback() {
                                    override fun onComplete(requestId: Long) {
                                        afterWindowFrame(view, ready)
                                    }
                                },
                            )
                        }
                    },
                )
            }
        }

        private fun afterWindowFrame(view: View, ready: () -> Unit) {
            if (view.isLaidOut && !view.isLayoutRequested) {
                if (
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                    view.isHardwareAccelerated
                ) {
                    // The commit callback fires once the frame has been rendered
                    // and submitted, which is the edge for visible content.
                    view.viewTreeObserver.registerFrameCommitCallback {
                        // Posted so ready runs outside the frame-commit callback.
                        view.post {
                            ready()
                        }
                    }
                } else {
                    lateinit var listener: ViewTreeObserver.OnDrawListener
                    val observer = view.viewTreeObserver
                    var drawn = false
                    listener = ViewTreeObserver.OnDrawListener {
                        // More draws can happen before the posted removal runs; only the first one
                        // counts.
                        if (drawn) return@OnDrawListener
                        drawn = true
                        // An OnDrawListener cannot be removed while draw listeners are being
                        // dispatched, so removal is posted.
                        view.post {
                            // The observer captured at registration may have been replaced since;
                            // a dead one cannot be modified.
                            if (observer.isAlive) observer.removeOnDrawListener(listener)
                            // Without a frame-commit callback, two chained
                            // animation callbacks give the drawn frame a
                            // best-effort chance to reach the screen without
                            // blocking the main thread.
                            view.postOnAnimation {
                                view.postOnAnimation {
                                    ready()
                                }
                            }
                        }
                    }
                    observer.addOnDrawListener(listener)
                }
                // Forces a draw so the listeners fire even if nothing else changes.
                view.invalidate()
            } else {
                // Frame waits begin only after a completed layout, so the frame observed contains
                // the laid-out view.
                view.addOnLayoutChangeListener(
                    object : View.OnLayoutChangeListener {
                        override fun onLayoutChange(
                            changedView: View,
                            left: Int,
                            top: Int,
                            right: Int,
                            bottom: Int,
                            oldLeft: Int,
                            oldTop: Int,
                            oldRight: Int,
                            oldBottom: Int,
                        ) {
                            changedView.removeOnLayoutChangeListener(this)
                            if (
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                                view.isHardwareAccelerated
                            ) {
                                view.viewTreeObserver.registerFrameCommitCallback {
                                    view.post {
                                        ready()
                                    }
                                }
                            } else {
                                lateinit var listener: ViewTreeObserver.OnDrawListener
                                val observer = view.viewTreeObserver
                                var drawn = false
                                listener = ViewTreeObserver.OnDrawListener {
                                    if (drawn) return@OnDrawListener
                                    drawn = true
                                    view.post {
                                        if (observer.isAlive) observer.removeOnDrawListener(listener)
                                        view.postOnAnimation {
                                            view.postOnAnimation {
                                                ready()
                                            }
                                        }
                                    }
                                }
                                observer.addOnDrawListener(listener)
                            }
                            view.invalidate()
                        }
                    },
                )
            }
        }
    }
}
