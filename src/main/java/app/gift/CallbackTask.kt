/*
 * Packs several deferred callbacks into one Runnable. Each secondary constructor fixes kind and
 * spreads its arguments over the generic slots first, second, third, code and fourth, and run()
 * casts them back from the same slots. Kind 0 reports a failed VAP animation to GiftManager, but
 * only while the item still matches the manager's epoch, current request and VAP view. Kind 1
 * forwards to RoomDialogTransition.awaitFrameStep. Kind 2 and the kinds above it pass a WebView
 * error, with a new ReplyCallback, to a RoomSnapshot or ListenerLambda client's api.
 */
package app.gift

import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient
import callbacks.ReplyCallback
import com.tencent.qgame.animplayer.AnimView
import com.zb.live.sdk.RoomDialogTransition
import app.callbacks.Action
import webview.handlers.ListenerLambda
import webview.handlers.RoomSnapshot

/** Posted runnables for VAP failures, dialog transitions and WebView error callbacks. */
class CallbackTask private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val code: Int,
    val fourth: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val item = first as PlayItem
                val m = second as GiftManager
                val view = third as AnimView
                // Each guard drops a stale failure. A new epoch, another current request or a
                // replaced VAP view means this item no longer plays, and a retry would disturb the
                // newer playback.
                if (item.epoch != m.epoch) return
                if (m.currentRequest !== item) return
                if (m.vapView !== view) return
                Log.e("GiftManager", "vap failed type=$code msg=${fourth as String?} source=${item.source}")
                GiftManager.retryOrAbandon(m, item, "vap_decode")
            }
            1 -> {
                RoomDialogTransition.awaitFrameStep(
                    first as RoomDialogTransition,
                    code,
                    second as kotlin.jvm.internal.Ref.BooleanRef,
                    third as kotlin.jvm.internal.Ref.ObjectRef<Runnable>,
                    fourth as Action,
                )
            }
            2 -> {
                // The api takes the error code as a Long, so the Int code slot is widened here.
                val errorCode = code.toLong()
                val reply = ReplyCallback(5)
                val client = first as RoomSnapshot
                // The description is stored in fourth and the failing URL in third, so fourth is
                // passed before third.
                client.api.onReceivedError(
                    client,
                    second as WebView,
                    errorCode,
                    fourth as String?,
                    third as String?,
                    reply,
                )
            }
            else -> {
                val errorCode = code.toLong()
                val reply = ReplyCallback(6)
                val client = first as ListenerLambda
                client.api.onReceivedError(
                    client,
                    second as WebView,
                    errorCode,
                    fourth as String?,
                    third as String?,
                    reply,
                )
            }
        }
    }

    constructor(
        item: PlayItem,
        m: GiftManager,
        view: AnimView,
        code: Int,
        message: String?,
    ) : this(0, item, m, view, code, message)

    /**
     * The caller picks kind: 2 routes to the RoomSnapshot branch and values above 2 to the
     * ListenerLambda branch. failingUrl is stored in third and description in fourth.
     */
    constructor(
        client: WebViewClient,
        view: WebView,
        code: Int,
        description: String?,
        failingUrl: String?,
        kind: Int,
    ) : this(kind, client, view, failingUrl, code, description)

    internal constructor(
        transition: RoomDialogTransition,
        code: Int,
        state: kotlin.jvm.internal.Ref.BooleanRef,
        ref: kotlin.jvm.internal.Ref.ObjectRef<Runnable>,
        action: Action,
    ) : this(1, transition, state, ref, code, action)
}
