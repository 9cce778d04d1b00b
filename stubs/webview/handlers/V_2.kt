// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package webview.handlers

/** A WebViewClient of the webview plugin; `b` is the API it reports through. */
class V_2(val b: WebViewClientApi)
