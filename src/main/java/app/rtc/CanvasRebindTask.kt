/*
 * Binds a remote uid's video to a feed slot through the canvas-rebind path and reports it as that
 * slot's first frame. Before acting, run() checks all of these: the slot is still the room's
 * current one with the posted generation, it still shows the same TextureView, it is JOINED with
 * the same remote uid, it has no first frame yet, and RevealGate allows REBIND_GUARD.
 */
package app.rtc

import android.view.TextureView

import app.render.RevealGate

class CanvasRebindTask(
    val owner: RtcRoomController,
    val slot: FeedState,
    val generation: Int,
    val textureView: TextureView,
    val uid: Int,
) : Runnable {
    override fun run() {
        val roomId = slot.roomId
        val latestSlot = owner.rooms[roomId]
        if (latestSlot === slot &&
            slot.generation == generation &&
            slot.firstFrame != true &&
            owner.getRoomView(slot) === textureView &&
            RevealGate.allows(FrameSource.REBIND_GUARD, slot.recycled) &&
            slot.state == FeedStatus.JOINED &&
            util.SdkHelpers.isValidUid(uid) &&
            slot.remoteUid == uid
        ) {
            // firstFrame is set before binding, so a later rebind or decoding task for this slot
            // sees it and reports nothing.
            slot.firstFrame = true
            owner.bindRemoteVideo(slot, uid)
            owner.unmuteAudioAfterVideo(slot)
            val engine = owner.engine
            // Logging and firstFrameCallback sit inside the engine check; with a null engine the
            // slot is marked and bound but not reported.
            if (engine != null) {
                owner.maybeHardMuteAudio(engine, slot, "canvas_rebind")
                owner.logger.invoke("RTC_DUAL_FIRST_FRAME room=$roomId uid=$uid via=canvas_rebind")
                owner.firstFrameCallback?.invoke(roomId, uid)
            }
        }
    }
}
