// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package webview.handlers

import A2.d_2
import android.net.http.SslError
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import k3.z_2

/** The webview plugin's WebViewClient callbacks to Dart, sent on its registrar's messenger. */
class WebViewClientApi(val a: Registrar) {
    /** The plugin registrar: `b` is its messenger and `f()` its codec. */
    class Registrar(val b: Any, private val codec: Any?) {
        fun f(): Any? = codec
    }

    fun j(client: Any, view: WebView, request: WebResourceRequest, response: WebResourceResponse, callback: (Any?) -> Unit) =
        send("onReceivedHttpError", listOf(client, view, request, response), callback)

    fun b(client: Any, view: WebView, dontResend: Message, resend: Message, callback: (Any?) -> Unit) =
        send("onFormResubmission", listOf(client, view, dontResend, resend), callback)

    fun l(client: Any, view: WebView, handler: SslErrorHandler, error: SslError, callback: (Any?) -> Unit) =
        send("onReceivedSslError", listOf(client, view, handler, error), callback)

    private fun send(method: String, args: List<Any?>, callback: (Any?) -> Unit) =
        d_2(a.b as a3.f_2, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.$method", a.f(), null).T(args, z_2(callback, 29))
}
