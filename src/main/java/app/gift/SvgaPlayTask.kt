/*
 * Kind 0 runs after an SVGA decode. It starts the entity on the view only if the view, the epoch
 * held in code and the current request are still the captured ones. Kind 1 forwards a call to the
 * static ChatManager.o with the values stored by the second constructor.
 */
package app.gift

import android.util.Log
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAVideoEntity
import io.agora.ValueCallBack
import io.agora.chat.ChatManager

/** Starts a decoded SVGA if it still belongs to the current request; also wraps a posted ChatManager call. */
class SvgaPlayTask private constructor(
    val kind: Int,
    val first: Any?,
    val second: Any?,
    val code: Int,
    val third: Any?,
    val fourth: Any?,
    val source: String?,
) : Runnable {

    constructor(
        owner: GiftManager,
        view: SVGAImageView,
        epoch: Int,
        item: PlayItem,
        videoItem: SVGAVideoEntity,
        source: String,
    ) : this(0, owner, view, epoch, item, videoItem, source)

    /**
     * The arguments are stored out of order: firstValue in source, secondValue in third,
     * thirdValue in fourth and number in code. run() passes source, third, fourth and code, which
     * restores the caller's order.
     */
    constructor(
        manager: ChatManager,
        callback: ValueCallBack<*>?,
        firstValue: String?,
        secondValue: String?,
        thirdValue: String?,
        number: Int,
    ) : this(1, manager, callback, number, secondValue, thirdValue, firstValue)

    override fun run() {
        when (kind) {
            0 -> {
                val m = first as GiftManager
                val view = second as SVGAImageView
                val item = third as PlayItem
                val entity = fourth as SVGAVideoEntity
                if (m.svgaView !== view) return
                // For kind 0 the code slot holds the epoch captured when the task was built.
                if (code != m.epoch) return
                if (m.currentRequest !== item) return
                view.setVideoItem(entity)
                view.startAnimation()
                Log.i("GiftManager", "playing svga source=$source loops=${item.loops}")
            }
            else -> ChatManager.o(
                first as ChatManager,
                second as ValueCallBack<*>?,
                source,
                third as String?,
                fourth as String?,
                code,
            )
        }
    }
}
