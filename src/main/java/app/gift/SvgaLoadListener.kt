/*
 * Receives SVGA parse results and posts the follow-up work to the main thread through the
 * manager's handler. On success it posts a play task with the parsed entity, and on error a
 * deferred task. Both carry the captured epoch and request.
 */
package app.gift

import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity

internal class SvgaLoadListener(
    private val manager: GiftManager,
    private val svgaView: SVGAImageView,
    private val epoch: Int,
    private val request: PlayItem,
    private val source: String
) : SVGAParser.ParseCompletion {
    override fun onComplete(videoItem: SVGAVideoEntity) {
        manager.mainHandler.post(SvgaPlayTask(manager, svgaView, epoch, request, videoItem, source))
    }
    override fun onError() {
        manager.mainHandler.post(DeferredTask(epoch, manager, request, source))
    }
}
