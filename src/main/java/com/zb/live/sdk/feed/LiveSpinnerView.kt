package com.zb.live.sdk.feed

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator

/** 轻量 loading 转圈：半透明白色底环 + 旋转弧。 */
class LiveSpinnerView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
) : View(context, attrs) {

  /**
   * Pixels per dp, so a density of 3 gives a 6 px stroke.
   */
  private val density = resources.displayMetrics.density
  private val stroke = 2f * density
  private var spinDegrees = 0f
  private var animator: ValueAnimator? = null

  private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = stroke
    // Alpha 56 of 255 is about 22% white for the track ring.
    color = Color.argb(56, 255, 255, 255)
  }
  private val headPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    style = Paint.Style.STROKE
    strokeWidth = stroke
    strokeCap = Paint.Cap.ROUND
    color = Color.parseColor("#00FEEB")
  }
  private val oval = RectF()

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    syncAnimator()
  }

  override fun onDetachedFromWindow() {
    stopAnimator()
    super.onDetachedFromWindow()
  }

  /**
   * This also fires for ancestor visibility changes, but syncAnimator checks only this view's own
   * visibility.
   */
  override fun onVisibilityChanged(changedView: View, visibility: Int) {
    super.onVisibilityChanged(changedView, visibility)
    syncAnimator()
  }

  fun ensureSpinning() {
    if (visibility != VISIBLE) {
      visibility = VISIBLE
    }
    syncAnimator()
  }

  private fun syncAnimator() {
    // The animator exists only while the view is visible and attached, so a hidden or detached
    // spinner holds none.
    if (visibility == VISIBLE && isAttachedToWindow) {
      startAnimator()
    } else {
      stopAnimator()
    }
  }

  private fun startAnimator() {
    // Skipping a running animator avoids a restart that would snap the angle back to 0.
    if (animator?.isRunning == true) return
    animator = ValueAnimator.ofFloat(0f, 360f).apply {
      duration = SPIN_MS
      repeatCount = ValueAnimator.INFINITE
      interpolator = LinearInterpolator()
      addUpdateListener { spinDegrees = it.animatedValue as Float; invalidate() }
      start()
    }
  }

  private fun stopAnimator() {
    animator?.cancel()
    animator = null
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    // The measure specs are ignored and the view is always a 22 dp square, for example 66 px at
    // density 3.
    val size = (SIZE_DP * density).toInt()
    setMeasuredDimension(size, size)
  }

  override fun onDraw(canvas: Canvas) {
    // Insets by half the stroke so the ring stays inside the bounds: 66 px with a 6 px stroke
    // gives an oval from 3 to 63.
    val pad = stroke / 2f
    val size = minOf(width, height).toFloat()
    oval.set(pad, pad, size - pad, size - pad)
    canvas.drawOval(oval, trackPaint)
    // Offsetting by -90 starts the arc at 12 o'clock; the 90-degree sweep draws a quarter arc.
    canvas.drawArc(oval, spinDegrees - 90f, 90f, false, headPaint)
  }

  companion object {
    private const val SIZE_DP = 22f
    private const val SPIN_MS = 800L
  }
}
