/*
 * A frame layout that can take over a vertical drag that started on its children and forward it to
 * a separate pager view. It also coordinates intercept requests with its parent for host tab
 * gestures. onInterceptTouchEvent watches each gesture and starts intercepting once vertical
 * movement passes the touch slop. onTouchEvent then replays a synthetic down at the original
 * point, followed by the moves, to pagerView. Per-gesture state (down point, dragStarted,
 * touchForwarded) is shared by these two methods and reset on down, up and cancel.
 * hostTabGestureActive is taken on each down and released on up, cancel or detach.
 */
package com.zb.live.web

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout
import com.zb.live.sdk.feed.FeedAcceptTrace
import kotlin.math.abs

class LiveGestureFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    @Volatile
    var interceptVerticalForPager: Boolean = false

    @Volatile
    var sdkOwnsHorizontalGesture: Boolean = false
        set(value) {
            if (field == value) return
            field = value
            if (hostTabGestureActive) {
                parent?.requestDisallowInterceptTouchEvent(true)
            } else {
                super.requestDisallowInterceptTouchEvent(value)
            }
        }

    /** True when a panel blocks the vertical pager. */
    @Volatile
    var panelBlocksPager: Boolean = false

    /** When true, a touch-down asks the parent not to intercept the gesture. */
    var sdkControlsHostTabGestures: Boolean = false

    /**
     * Copied from sdkControlsHostTabGestures on each down and cleared by releaseParentIntercept.
     */
    private var hostTabGestureActive: Boolean = false
    /**
     * Target of forwarded vertical drags; while it is null nothing is intercepted and onTouchEvent
     * consumes nothing.
     */
    var pagerView: View? = null
    /**
     * Called with true when a drag starts, and with false when it ends or is abandoned.
     */
    var onVerticalPagerDrag: ((Boolean) -> Unit)? = null

    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var touchDownX: Float = 0f
    private var touchDownY: Float = 0f
    private var dragStarted: Boolean = false
    /**
     * Whether the pager has already received the synthetic down for the current gesture.
     */
    private var touchForwarded: Boolean = false

    /**
     * 释放按下时为宿主 Tab 手势向父视图声明的 [requestDisallowInterceptTouchEvent]。
     */
    fun releaseParentIntercept() {
        // The parent is released only if this layout claimed it at the down.
        if (hostTabGestureActive) {
            parent?.requestDisallowInterceptTouchEvent(false)
        }
        hostTabGestureActive = false
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
            // The flag is sampled only at down, so changing sdkControlsHostTabGestures mid-gesture
            // takes effect at the next down.
            hostTabGestureActive = sdkControlsHostTabGestures
            if (hostTabGestureActive) {
                parent?.requestDisallowInterceptTouchEvent(true)
            }
        }
        // The release runs in finally so the parent is freed on up or cancel even if a child
        // throws during dispatch.
        try {
            return super.dispatchTouchEvent(ev)
        } finally {
            if (ev.actionMasked == MotionEvent.ACTION_UP || ev.actionMasked == MotionEvent.ACTION_CANCEL) {
                releaseParentIntercept()
            }
        }
    }

    override fun onDetachedFromWindow() {
        // Releasing here keeps the parent from staying disallowed when the view is removed
        // mid-gesture.
        releaseParentIntercept()
        super.onDetachedFromWindow()
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        // When interception is off, blocked by a panel or has no pager, children get every event
        // and any drag in progress is ended through the callback.
        if (!interceptVerticalForPager || panelBlocksPager || pagerView == null) {
            if (ev.actionMasked == MotionEvent.ACTION_DOWN) {
                val reason = when {
                    !interceptVerticalForPager -> "intercept_off"
                    panelBlocksPager -> "panel_blocks"
                    pagerView == null -> "no_pager"
                    else -> "unknown"
                }
                FeedAcceptTrace.touchGesture(
                    "down_blocked",
                    "x=${ev.x.toInt()} y=${ev.y.toInt()} reason=$reason",
                )
            }
            if (dragStarted) {
                dragStarted = false
                onVerticalPagerDrag?.invoke(false)
            }
            touchForwarded = false
            return false
        }
        // 一旦开始垂直拖动 pager，后续事件继续拦截，别让子视图接走。
        if (dragStarted && ev.actionMasked != MotionEvent.ACTION_DOWN) {
            return true
        }
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownX = ev.x
                touchDownY = ev.y
                dragStarted = false
                touchForwarded = false
                FeedAcceptTrace.touchGesture("down", "x=${ev.x.toInt()} y=${ev.y.toInt()} slop=$touchSlop")
                return false
            }

            MotionEvent.ACTION_MOVE -> {
                if (dragStarted) return true
                val dy = abs(ev.y - touchDownY)
                val dx = abs(ev.x - touchDownX)
                // Example with a slop of 16: dy 30 and dx 20 starts the drag, since 30 > 16 and 30
                // > 23; dx 27 does not, since 27 × 1.15 ≈ 31.
                if (dy > touchSlop && dy > dx * 1.15f) {
                    dragStarted = true
                    onVerticalPagerDrag?.invoke(true)
                    FeedAcceptTrace.touchGesture(
                        "intercept",
                        "x=${ev.x.toInt()} y=${ev.y.toInt()} dx=${dx.toInt()} dy=${dy.toInt()}",
                    )
                    return true
                }
                return false
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                if (dragStarted) {
                    FeedAcceptTrace.touchGesture(
                        "drag_end",
                        "x=${ev.x.toInt()} y=${ev.y.toInt()} cancel=${ev.actionMasked == MotionEvent.ACTION_CANCEL}",
                    )
                    dragStarted = false
                    onVerticalPagerDrag?.invoke(false)
                }
                touchForwarded = false
                // This also clears sdkOwnsHorizontalGesture, whose setter then updates the
                // disallow state.
                sdkOwnsHorizontalGesture = false
                return false
            }
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // Without a pager the event is left unconsumed.
        val pager = pagerView ?: return false
        // Only a down, or events of a drag already started, are handled here.
        if (!dragStarted && ev.actionMasked != MotionEvent.ACTION_DOWN) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN,
            MotionEvent.ACTION_MOVE,
            -> {
                // The pager first gets a synthetic down at the original touch point.
                if (!touchForwarded) {
                    // The copy keeps the event's time and pointers but becomes a down at the
                    // recorded down point, so the pager sees a complete gesture; it is recycled
                    // right after dispatch.
                    val down = MotionEvent.obtain(ev).apply { action = MotionEvent.ACTION_DOWN }
                    down.setLocation(touchDownX, touchDownY)
                    pager.dispatchTouchEvent(down)
                    down.recycle()
                    touchForwarded = true
                }
                // On a down only the synthetic down is sent, so the pager does not get it twice.
                if (ev.actionMasked == MotionEvent.ACTION_MOVE) pager.dispatchTouchEvent(ev)
                return true
            }

            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                // Up or cancel reaches the pager only if it received the down, so its event stream
                // stays paired.
                if (touchForwarded) pager.dispatchTouchEvent(ev)
                if (dragStarted) {
                    dragStarted = false
                    onVerticalPagerDrag?.invoke(false)
                }
                touchForwarded = false
                return true
            }
        }
        return false
    }

    override fun requestDisallowInterceptTouchEvent(disallowIntercept: Boolean) {
        // 竖向 feed 拦截开启时忽略子视图的 disallow 请求。
        if (hostTabGestureActive) {
            // During a host tab gesture a child's request is applied here only when vertical
            // interception is not in force; the parent is kept disallowed either way.
            if (!interceptVerticalForPager || panelBlocksPager) {
                super.requestDisallowInterceptTouchEvent(disallowIntercept)
            }
            parent?.requestDisallowInterceptTouchEvent(true)
            return
        }
        // Outside that, while vertical interception is active, a child's disallow request is
        // dropped so this layout can still take the vertical drag; a request to allow again goes
        // through.
        if (interceptVerticalForPager && !panelBlocksPager && disallowIntercept) {
            return
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept)
    }
}
