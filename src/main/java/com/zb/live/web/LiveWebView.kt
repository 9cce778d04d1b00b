/*
 * A WebView set up for a transparent in-app page that can let chosen touches fall through to views
 * behind it. dispatchTouchEvent asks isPassThroughEvent and returns false for events that should
 * not be handled here, leaving them unconsumed for the parent to give elsewhere. There are two
 * modes. passThroughTouches drops every event at or below a top inset. roomChromePassThrough
 * decides at each down whether the gesture belongs to the page and keeps that decision in
 * panelTouchActive until up or cancel.
 */
package com.zb.live.web

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.MotionEvent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

internal class LiveWebView(
    context: Context,
    attrs: AttributeSet?
) : WebView(context, attrs) {

    /** 为 true 时，位于 passThroughTopInsetPx 以下的触摸不交给 WebView。 */
    var passThroughTouches: Boolean = false
    /**
     * Pixel distance from the top; with passThroughTouches set, touches with y at or beyond it
     * pass through.
     */
    var passThroughTopInsetPx: Int = 0

    /**
     * When true, touches outside the HTML panel area pass through this WebView.
     */
    var roomChromePassThrough: Boolean = false

    /** When true, every touch-down is kept by the WebView. */
    @Volatile
    var panelBlocksPassThrough: Boolean = false

    /**
     * Decision taken at the last down, reused for later events and cleared on up or cancel.
     */
    private var panelTouchActive: Boolean = false

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.mediaPlaybackRequiresUserGesture = false
        settings.cacheMode = WebSettings.LOAD_DEFAULT
        settings.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
        settings.allowFileAccess = true
        // Keep font sizes unaffected by minimum-size and text-zoom settings.
        settings.minimumFontSize = 1
        settings.minimumLogicalFontSize = 1
        settings.textZoom = 100
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        // The transparent background lets the views behind show through where the page draws
        // nothing.
        setBackgroundColor(Color.TRANSPARENT)

        webViewClient = WebViewClient()
        webChromeClient = WebChromeClient()
    }

    private fun isPassThroughEvent(event: MotionEvent): Boolean {
        // This check comes first, so in this mode panelTouchActive is not updated.
        if (passThroughTouches && event.y >= passThroughTopInsetPx) return true
        if (!roomChromePassThrough) return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                val x = event.x
                val y = event.y
                // With both zones at 0, a down stays in the page only when panelBlocksPassThrough
                // is set or y is ≤ 0 or ≥ the view height; the edge branch needs y both ≥ and <
                // the height.
                val controlBottomSafeZone = 0f
                val controlEdgeSafeZone = 0f
                // Clamping to 1 keeps the sizes positive before layout has given the view a size.
                val viewHeight = height.toFloat().coerceAtLeast(1f)
                val viewWidth = width.toFloat().coerceAtLeast(1f)
                val touchInPage = when {
                    panelBlocksPassThrough -> true
                    y <= controlBottomSafeZone -> true
                    y >= viewHeight - controlBottomSafeZone -> true
                    y >= viewHeight - controlEdgeSafeZone && y < viewHeight -> x <= viewWidth * 0.78f
                    else -> false
                }
                panelTouchActive = touchInPage
                !touchInPage
            }
            MotionEvent.ACTION_MOVE ->
                // Once a gesture starts in HTML, keep it there.
                !panelTouchActive
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,
            -> {
                // The flag is cleared before returning, so each up goes where its down went and
                // the next gesture starts fresh.
                val wasTouchInPage = panelTouchActive
                panelTouchActive = false
                !wasTouchInPage
            }
            else -> !panelTouchActive
        }
    }

    // The check has side effects (panelTouchActive), so it runs once per event, here only.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Returning false without calling super means the WebView never sees the event and reports
        // it unconsumed.
        if (isPassThroughEvent(ev)) return false
        return super.dispatchTouchEvent(ev)
    }

    @Suppress("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        return super.onTouchEvent(event)
    }
}
