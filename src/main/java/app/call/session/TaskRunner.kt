/*
 * Dispatches on kind to one of several unrelated jobs over four untyped arguments. The jobs are
 * starting ChatClient initialization on the manager's worker, forwarding calls to chat SDK
 * managers, relaying WebView client events through two handler types, forwarding an error, and
 * compressing an image. Each argument is cast to the type its kind expects, so a mismatched
 * argument throws ClassCastException when run is called.
 */
package app.call.session

import android.graphics.BitmapFactory
import android.net.http.SslError
import android.os.Handler
import android.os.Message
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import io.agora.CallBack
import io.agora.ValueCallBack
import io.agora.chat.ChatManager
import io.agora.chat.ConversationFilter
import io.agora.chat.GroupManager
import io.agora.chat.PushManager

class TaskRunner(
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val arg4: Any?,
    private val kind: Int,
) : Runnable {

    /**
     * The String given second is stored as arg3 and the value given third as arg2, so positional
     * arguments here swap places relative to the primary constructor.
     */
    constructor(arg1: Any?, arg3: String, arg2: Any?, arg4: Any?, kind: Int) : this(arg1, arg2, arg3, arg4, kind)

    override fun run() {
        when (kind) {
            0 -> {
                // Asynchronous ChatClient initialization
                val manager = arg1 as ChatRoomManager
                val callback = arg2 as RetryCallback
                val appKey = arg3 as String
                val imManager = arg4 as ImManager
                // A stopped manager makes this kind a no-op, and the callback is not called.
                if (manager.stopped.get()) return
                val result = manager.worker.submit(ClientInitTask(appKey, callback, imManager, 0))
                // A null from submit becomes -1 for the callback, the same code ClientInitTask
                // reports when init throws.
                if (result == null) {
                    callback.onResult(-1)
                }
            }
            1 -> ChatManager.f(
                arg1 as ChatManager,
                arg3 as String,
                arg2 as ConversationFilter,
                arg4 as ValueCallBack<*>,
            )
            2 -> GroupManager.b(
                arg1 as GroupManager,
                arg2 as ValueCallBack<*>,
                arg3 as String,
                arg4 as String,
            )
            // Here arg3 is passed before arg2.
            3 -> PushManager.a(
                arg1 as PushManager,
                arg3 as String,
                arg2 as String,
                arg4 as CallBack,
            )
            // Kinds 4 to 7 work on a V_2 and its b field, and kinds 8 to 11 work on an X_2 and its
            // a field. Each passes the value from G3.o_2 along to its call.
            4 -> {
                val dispose = G3.o_2(5)
                val v = arg1 as webview.handlers.V_2
                val handler = v.b
                val webView = arg2 as WebView
                val request = arg3 as WebResourceRequest
                val error = arg4 as z1.g_2
                val registrar = handler.a
                val codec = registrar.f()
                // The host object, WebView, request and error are sent as one list in that order,
                // using the registrar's codec and the channel named here.
                A2.d_2(registrar.b as a3.f_2, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestErrorCompat", codec, null)
                    .T(listOf(v, webView, request, error), k3.z_2(dispose, 29))
            }
            5 -> {
                val dispose = G3.o_2(5)
                val v = arg1 as webview.handlers.V_2
                v.b.j(v, arg2 as WebView, arg3 as WebResourceRequest, arg4 as WebResourceResponse, dispose)
            }
            6 -> {
                val dispose = G3.o_2(5)
                val v = arg1 as webview.handlers.V_2
                v.b.b(v, arg2 as WebView, arg3 as Message, arg4 as Message, dispose)
            }
            7 -> {
                val dispose = G3.o_2(5)
                val v = arg1 as webview.handlers.V_2
                v.b.l(v, arg2 as WebView, arg3 as SslErrorHandler, arg4 as SslError, dispose)
            }
            8 -> {
                val dispose = G3.o_2(6)
                val x = arg1 as webview.handlers.X_2
                x.a.b(x, arg2 as WebView, arg3 as Message, arg4 as Message, dispose)
            }
            9 -> {
                val dispose = G3.o_2(6)
                val x = arg1 as webview.handlers.X_2
                x.a.l(x, arg2 as WebView, arg3 as SslErrorHandler, arg4 as SslError, dispose)
            }
            10 -> {
                val dispose = G3.o_2(6)
                val x = arg1 as webview.handlers.X_2
                val handler = x.a
                val webView = arg2 as WebView
                val request = arg3 as WebResourceRequest
                val error = arg4 as WebResourceError
                val registrar = handler.a
                val codec = registrar.f()
                // Follows the same pattern as kind 4, but uses the non-compat channel name and a
                // WebResourceError.
                A2.d_2(registrar.b as a3.f_2, "dev.flutter.pigeon.webview_flutter_android.WebViewClient.onReceivedRequestError", codec, null)
                    .T(listOf(x, webView, request, error), webview.handlers.I_2(dispose, 0))
            }
            11 -> {
                val dispose = G3.o_2(6)
                val x = arg1 as webview.handlers.X_2
                x.a.j(x, arg2 as WebView, arg3 as WebResourceRequest, arg4 as WebResourceResponse, dispose)
            }
            12 -> {
                // Forward the error to the wrapped result
                val listener = (arg1 as Z2.j).b as Z2.j
                // arg3 is passed first and arg2 second.
                listener.error(arg3 as String, arg2 as String, arg4)
            }
            13 -> {
                // Image compression off the main thread, result posted back
                val imageBytes = arg1 as ByteArray
                val comp = arg2 as k1.w_2
                val call = arg3 as a3.o_2
                val result = arg4 as Z2.j
                try {
                    // decodeByteArray returns null for bytes it cannot decode. That null is turned
                    // into an exception, so the catch posts IMAGE_COMPRESSION_ERROR.
                    val bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.size)
                        ?: throw IllegalStateException("Unable to decode image")
                    // Each limit falls back on its own, so a call that gives only quality=70
                    // compresses with 1920, 1080 and 70.
                    val maxWidth = call.a<Int>("maxWidth") ?: 1920
                    val maxHeight = call.a<Int>("maxHeight") ?: 1080
                    val quality = call.a<Int>("quality") ?: 85
                    // Success and failure are both posted through the Handler in comp.d, so result
                    // is only reached through that Handler. Only Exception is caught, so an Error
                    // such as OutOfMemoryError still propagates out of run.
                    val output = k1.w_2.o(bitmap, maxWidth, maxHeight, quality)
                    (comp.d as Handler).post(B2.c_2(19, result, output))
                } catch (e: Exception) {
                    (comp.d as Handler).post(B2.f_2(result, "IMAGE_COMPRESSION_ERROR", e.message ?: "Image compression failed", 16))
                }
            }
            else -> {
                // This branch covers every kind not listed above, including negative values.
                val field = (arg1 as l0.d_2).a
                val methodChannel = arg4 as t0.g_2
                (arg2 as w0.D_2).j(field, arg3 as w0.z_2, methodChannel)
            }
        }
    }
}
