/*
 * When given true, swaps the WebView root element's spa-feed-mode class for spa-room-mode. False
 * does nothing.
 */
package com.zb.live.sdk

internal class SpaRoomModeToggle(private val fragment: LiveContainerFragment) : (Boolean) -> Unit {
  override fun invoke(value: Boolean) {
    if (value) fragment.webView.evaluateJavascript("document.documentElement.classList.add('spa-room-mode');document.documentElement.classList.remove('spa-feed-mode');", null)
  }
}
