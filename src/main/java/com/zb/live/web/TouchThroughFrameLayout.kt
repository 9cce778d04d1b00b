/*
 * A FrameLayout whose dispatchTouchEvent returns false without calling super, so neither it nor
 * its children ever receive touches and every event goes on to the views beneath.
 */
package com.zb.live.web

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.FrameLayout

/**
 * Transparent overlay that never takes touches.
 */
internal class TouchThroughFrameLayout(
    context: Context,
    attrs: AttributeSet?
) : FrameLayout(context, attrs) {

    /**
     * Not reached through normal dispatch, since dispatchTouchEvent returns first.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean = false

    override fun onTouchEvent(event: MotionEvent): Boolean = false

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean = false
}
