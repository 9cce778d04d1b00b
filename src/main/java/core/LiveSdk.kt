package core

import android.view.TextureView
import app.bridge.SdkRuntime
import app.rtc.FlagLambda
import app.rtc.RtcController
import app.rtc.VideoMaskSource
import com.zb.live.sdk.LiveConfig
import kotlinx.coroutines.CoroutineScope

/**
 * The feed's view of the SDK runtime: its main scope, its config and the RTC playback session
 * (one global engine: a primary channel plus secondary "Ex" channels for preloaded neighbours).
 */
object LiveSdk {
    /** Runs on Main: the jobs launched here touch views. */
    val scope: CoroutineScope get() = SdkRuntime.mainScope

    val config: LiveConfig? get() = SdkRuntime.liveConfig

    fun session(): Session = Session(SdkRuntime.rtc)

    /** Primary-channel facade over [RtcController]. */
    class Session(private val rtc: RtcController) {
        val engine: Engine get() = Engine(rtc)

        /** Fired with the primary room id when its first remote video frame is drawn. */
        var onPrimaryFirstFrame: ((String) -> Unit)?
            get() = primaryFirstFrame
            set(value) {
                primaryFirstFrame = value
                rtc.onFirstFrame = if (value == null) null else { _: Int, _: String -> rtc.currentRoomId?.let(value) }
            }

        /** Fired with (roomId, masked) when a room's video mask changes. */
        var onVideoMaskChanged: ((String, Boolean) -> Unit)?
            get() = rtc.onVideoMaskChanged
            set(value) {
                rtc.onVideoMaskChanged = value
            }

        val primaryRoomId: String? get() = rtc.currentRoomId

        val previewPaused: Boolean get() = rtc.feedPreviewPaused

        fun post(block: () -> Unit) {
            rtc.runOnMain(block)
        }

        fun setLiveAccessMask(roomId: String, masked: Boolean) {
            rtc.runOnMain { rtc.setVideoMasked(VideoMaskSource.APP_ACCESS, masked, roomId) }
        }

        fun secondaryRoomId(): String? = rtc.pickOtherRoom()

        fun setPreviewPaused(paused: Boolean) {
            rtc.runOnMain(FlagLambda(rtc, paused, 0))
        }

        fun refreshPrimaryRender() {
            rtc.refreshRemoteVideo(rtc.remoteUid)
        }

        fun bindPrimaryTexture(texture: TextureView?) {
            val roomId = rtc.currentRoomId ?: return
            if (texture != null) rtc.bindTextureAsync(roomId, texture, attachPrimary = true)
        }

        fun hasPendingSecondary(roomId: String): Boolean = rtc.isFeedPending(roomId)
    }

    /** Secondary (Ex) channel events and diagnostics. */
    class Engine(private val rtc: RtcController) {
        /** Fired with the room id of an Ex channel whose first frame is drawn. */
        var secondaryFirstFrameListener: ((String) -> Unit)?
            get() = rtc.exChannels.firstFrameCallback?.let { { roomId: String -> it(roomId, 0) } }
            set(value) {
                rtc.exChannels.firstFrameCallback = if (value == null) null else { roomId: String, _: Int -> value(roomId) }
            }

        /** Fired with the room id of an Ex channel whose stream state changed. */
        var streamStateListener: ((String) -> Unit)?
            get() = rtc.exChannels.statusCallback?.let { { roomId: String -> it(roomId, 0) } }
            set(value) {
                rtc.exChannels.statusCallback = if (value == null) null else { roomId: String, _: Int -> value(roomId) }
            }

        fun diagnostics(): List<String> = listOf(rtc.exChannels.warmSummary())
    }

    private var primaryFirstFrame: ((String) -> Unit)? = null
}
