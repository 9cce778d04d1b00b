/*
 * Usable as a function value that takes a readiness callback and runs its check in the fragment's
 * WebView.
 */
package com.zb.live.sdk

internal class SpaRenderedCheck(
    private val fragment: LiveContainerFragment,
) : (((Boolean) -> Unit) -> Unit) {
    // Reports whether the SPA has rendered any content into #app.
    override fun invoke(ready: (Boolean) -> Unit) {
        fragment.webView.evaluateJavascript(
            "!!(document.getElementById('app') && document.getElementById('app').children.length)",
            { result -> notifyReady(result, ready) },
        )
    }

    companion object {
        /**
         * evaluateJavascript hands back the result as a JSON string, so only exactly "true" counts
         * as rendered; null or "false" gives false.
         */
        @JvmStatic
        fun notifyReady(result: String?, ready: (Boolean) -> Unit) = ready(result == "true")
    }
}
