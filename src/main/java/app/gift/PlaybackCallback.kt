package app.gift

import android.view.View
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.inter.IAnimListener

/**
 * The player callback of one request: kind 0 an SVGA view's, kind 1 a VAP view's. Each end is
 * posted to the manager's main handler, where the task checks the request is still current.
 */
class PlaybackCallback(
    val manager: GiftManager,
    val item: PlayItem,
    val view: View,
    val kind: Int,
) : SVGACallback, IAnimListener {
    override fun onFinished() {
        manager.mainHandler.post(SwitchTask(item, manager, view as SVGAImageView, 1))
    }

    override fun onVideoStart() = Unit

    override fun onVideoComplete() {
        manager.mainHandler.post(SwitchTask(item, manager, view as AnimView, 2))
    }

    override fun onFailed(errorType: Int, errorMsg: String?) {
        manager.mainHandler.post(CallbackTask(item, manager, view as AnimView, errorType, errorMsg))
    }
}
