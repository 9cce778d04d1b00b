/*
 * Records or clears the room in which one of two sources has muted audio on an RtcController, then
 * has RtcController.applyAudioMute recompute the mute with a reason tag. Kind 0 writes
 * appAccessMutedRoom and any other kind writes ticketMutedRoom, and both branches follow the same
 * rules. A request that names a room other than the controller's current room changes nothing and
 * is only logged when DebugFlags.enabled.
 */
package app.rtc

import android.util.Log
import app.callbacks.Action
import app.debug.DebugFlags

// kind 0: app access audio mute, otherwise ticket audio mute
class AudioMuteLambda(
    val roomId: String,
    val controller: RtcController,
    val muted: Boolean,
    val kind: Int,
) : Action {

    override fun invoke() {
        when (kind) {
            0 -> {
                // A request is stale only when it names a room and the controller has a different
                // current room. A blank roomId or a null currentRoomId always passes. For example,
                // roomId "a" with current "b" is ignored, and applyAudioMute is not called.
                if (!roomId.isBlank() && controller.currentRoomId != null && controller.currentRoomId != roomId) {
                    val msg = "appAccessAudioMute ignored stale room=$roomId current=${controller.currentRoomId ?: ""}"
                    if (DebugFlags.enabled) {
                        Log.i("LiveSDK.RTC", msg)
                    }
                } else {
                    if (muted) {
                        // Muting with a blank roomId stores currentRoomId, which may itself be
                        // null.
                        controller.appAccessMutedRoom = if (roomId.isBlank()) controller.currentRoomId else roomId
                    } else if (!roomId.isBlank()) {
                        val mutedRoom = controller.appAccessMutedRoom
                        // Unmuting a named room clears the mark only when it is unset or belongs
                        // to that room, so unmuting "a" keeps a mute recorded for "b".
                        if (mutedRoom == null || mutedRoom == roomId) {
                            controller.appAccessMutedRoom = null
                        }
                    } else {
                        // An unmute with a blank roomId clears whatever room is stored.
                        controller.appAccessMutedRoom = null
                    }
                    // Runs after every non-stale request, even when the stored room did not
                    // change.
                    RtcController.applyAudioMute(controller, "app_access_audio")
                }
            }
            else -> {
                // This is the same stale-room rule as the app-access branch, applied to ticket
                // mutes.
                if (!roomId.isBlank() && controller.currentRoomId != null && controller.currentRoomId != roomId) {
                    val msg = "ticketAudioMute ignored stale room=$roomId current=${controller.currentRoomId ?: ""}"
                    if (DebugFlags.enabled) {
                        Log.i("LiveSDK.RTC", msg)
                    }
                } else {
                    if (muted) {
                        controller.ticketMutedRoom = if (roomId.isBlank()) controller.currentRoomId else roomId
                    } else if (!roomId.isBlank()) {
                        val mutedRoom = controller.ticketMutedRoom
                        if (mutedRoom == null || mutedRoom == roomId) {
                            controller.ticketMutedRoom = null
                        }
                    } else {
                        controller.ticketMutedRoom = null
                    }
                    RtcController.applyAudioMute(controller, "ticket_audio")
                }
            }
        }
    }
}
