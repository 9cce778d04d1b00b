/*
 * Polls, by reposting itself every 120 ms on the controller's main handler, until an Ex room's
 * remote video can be promoted to primary. attempts is an IntRef shared by every repost of this
 * instance, so the count carries across runs. generation ties the probe to one promotion, and a
 * newer promoteGeneration ends it.
 */
package app.rtc

import util.SdkHelpers
import kotlin.jvm.internal.Ref

class PromoteProbe(
    val generation: Int,
    val controller: RtcController,
    val roomId: String,
    val attempts: Ref.IntRef,
    val fallbackUid: Int,
) : Runnable {

    override fun run() {
        // A stale probe returns without reposting, which ends the loop.
        if (generation != controller.promoteGeneration) {
            return
        }
        // If the room is no longer current or there is no connection, the probe ends silently
        // without reposting.
        if (controller.currentRoomId == roomId && controller.connection != null) {
            attempts.element++
            val state = controller.exChannels.rooms[roomId]
            controller.log(
                "RTC_PERF phase=promote_probe room=$roomId attempt=${attempts.element}" +
                    " frame=${if (state != null && state.firstFrame) 1 else 0}" +
                    " uid=${state?.remoteUid ?: 0} primaryFrame=${controller.primaryFrameReady}"
            )
            // Fast path: a first frame was already seen from a valid uid.
            if (state != null && state.firstFrame && SdkHelpers.isValidUid(state.remoteUid)) {
                RtcController.promoteToPrimary(state.remoteUid, controller)
                return
            }
            // Uid preference is state uid, then fallbackUid, then hostUid. It is 0 when none
            // passes SdkHelpers.isValidUid.
            val uid = when {
                state != null && SdkHelpers.isValidUid(state.remoteUid) -> state.remoteUid
                SdkHelpers.isValidUid(fallbackUid) -> fallbackUid
                state != null && SdkHelpers.isValidUid(state.hostUid) -> state.hostUid
                else -> 0
            }
            // Each unsuccessful attempt nudges the room's video and rebinds the feed texture
            // before deciding whether to retry.
            val engineEx = controller.engine
            if (engineEx != null) {
                controller.exChannels.nudgeVideo(engineEx, roomId)
            }
            val feedTexture = controller.feedTexture
            if (feedTexture != null) {
                controller.exChannels.rebindCanvas(roomId, feedTexture, false)
            }
            // From the fourth attempt on, a valid uid is promoted when onFrameReady confirms it.
            // onFrameReady is not called otherwise.
            if (attempts.element >= 4 && SdkHelpers.isValidUid(uid) &&
                controller.exChannels.onFrameReady(uid, roomId, "promote_probe")
            ) {
                RtcController.promoteToPrimary(uid, controller)
                return
            }
            // After the eighth run there is no repost, so the probe makes at most 8 runs, spanning
            // about 840 ms.
            if (attempts.element < 8) {
                controller.mainHandler.postDelayed(this, 120L)
            }
        }
    }
}
