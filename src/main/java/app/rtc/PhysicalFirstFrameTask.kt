/*
 * Handles the first rendered video frame of a remote uid in a feed slot. It runs only when the
 * slot is still the room's current one, with the posted generation and a TextureView, and
 * RevealGate allows PHYSICAL_FIRST_FRAME for its recycled flag. It marks the first frame, stores
 * the uid, binds video and unmutes audio; logging and firstFrameCallback need an engine.
 */
package app.rtc

import android.view.TextureView

import app.render.RevealGate

import io.agora.rtc2.RtcEngineEx

class PhysicalFirstFrameTask(
    val owner: RtcRoomController,
    val slot: FeedState,
    val generation: Int,
    val uid: Int,
    val width: Int,
    val height: Int,
) : Runnable {
    override fun run() {
        val roomId = slot.roomId
        val engine: RtcEngineEx?
        val view: TextureView?
        if (owner.rooms[roomId] === slot && slot.generation == generation) {
            view = owner.getRoomView(slot)
            // firstFrame is not tested here, so only the view check and RevealGate decide.
            if (view != null && RevealGate.allows(FrameSource.PHYSICAL_FIRST_FRAME, slot.recycled)) {
                slot.firstFrame = true
                // recycled is reset only on this path, not on the other first-frame paths.
                slot.recycled = false
                slot.remoteUid = uid
                owner.bindRemoteVideo(slot, uid)
                // Audio is unmuted only after the video is bound, and the hard-mute check below
                // runs after that unmute.
                owner.unmuteAudioAfterVideo(slot)
                engine = owner.engine
                if (engine != null) {
                    owner.maybeHardMuteAudio(engine, slot, "first_video")
                    // The frame size is logged as width x height; for example, 720 and 1280 give
                    // "720x1280".
                    owner.debugLogger.invoke(
                        "ex.firstFrame",
                        "room=$roomId uid=$uid ${width}x${height}"
                    )
                    owner.logger.invoke("RTC_DUAL_FIRST_FRAME room=$roomId uid=$uid")
                    owner.firstFrameCallback?.invoke(roomId, uid)
                }
            }
        }
    }
}
