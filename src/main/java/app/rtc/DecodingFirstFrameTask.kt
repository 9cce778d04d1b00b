/*
 * Handles a remote video state change for a feed slot. It is dropped unless the slot is still the
 * room's current one, with the posted generation and a TextureView. It records the uid, and only
 * for videoState 2 it may report a first frame, once per slot, gated by RevealGate.
 */
package app.rtc

import android.view.TextureView

import app.render.RevealGate

import io.agora.rtc2.RtcEngineEx

class DecodingFirstFrameTask(
    val owner: RtcRoomController,
    val slot: FeedState,
    val generation: Int,
    val uid: Int,
    val videoState: Int,
) : Runnable {
    override fun run() {
        val roomId = slot.roomId
        val engine: RtcEngineEx?
        val view: TextureView?
        if (owner.rooms[roomId] === slot && slot.generation == generation) {
            view = owner.getRoomView(slot)
            if (view != null) {
                slot.remoteUid = uid
                // Example: a videoState of 1 still stores the uid and rebinds below but reports no
                // first frame.
                if (videoState == 2 && !slot.firstFrame && RevealGate.allows(FrameSource.DECODING, slot.recycled)) {
                    slot.firstFrame = true
                    owner.unmuteAudioAfterVideo(slot)
                    owner.logger.invoke("RTC_DUAL_FIRST_FRAME room=$roomId uid=$uid via=decoding")
                    owner.firstFrameCallback?.invoke(roomId, uid)
                }
                // Here the first-frame callback fires even with a null engine; only muting and
                // binding need one.
                engine = owner.engine
                if (engine != null) {
                    owner.maybeHardMuteAudio(engine, slot, "video_state_$videoState")
                    owner.bindRemoteVideo(slot, uid)
                }
            }
        }
    }
}
