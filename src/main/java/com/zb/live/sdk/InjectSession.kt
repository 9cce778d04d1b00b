/*
 * Encodes the session, sets it as window.__LIVE_SESSION__, and sends it as an auth_session event
 * if LiveBridge.onNativeEvent exists.
 */
package com.zb.live.sdk

import org.json.JSONObject
import app.util.encode

internal fun injectSession(session: JSONObject, fragment: LiveContainerFragment) {
  val sessionJson = session.encode()
  fragment.webView.evaluateJavascript("window.__LIVE_SESSION__=$sessionJson;window.LiveBridge && window.LiveBridge.onNativeEvent && window.LiveBridge.onNativeEvent({event:'auth_session',data:$sessionJson});", null)
}
