package app.rtc

import android.view.TextureView
import io.agora.rtc2.RtcConnection

/** One Ex-channel (preload) room slot. localUid is the slot's local uid on its connection. */
class FeedState(
    val roomId: String,
    val channelName: String,
    val connection: RtcConnection,
    val hostUid: Int,
    val localUid: Int,
) {
    var remoteUid: Int = 0
    var generation: Int = 0
    var firstFrame: Boolean = false
    var recycled: Boolean = false
    var textureView: TextureView? = null
    var state: FeedStatus = FeedStatus.JOINING
    var videoSubscribed: Boolean = false
    var audioSubscribed: Boolean = false
}
