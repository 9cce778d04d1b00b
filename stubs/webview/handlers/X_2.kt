// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package webview.handlers

/** The compat WebViewClient of the webview plugin; `a` is the API it reports through. */
class X_2(val a: WebViewClientApi)
