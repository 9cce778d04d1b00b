/*
 * Runs one remote-user event chosen by kind: 0 handles a first frame, 1 adopts the uid and
 * refreshes its video, 2 reports decoding playback for a reusable uid, and any other kind adopts,
 * refreshes, then queues RtcCallbackTask kind 5.
 */
package app.rtc

import android.util.Log
import app.debug.DebugFlags

class RemoteUidTask(
    val owner: RtcController,
    val uid: Int,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> RtcController.onFirstFrame(uid, owner)
            1 -> {
                owner.remoteUid = uid
                owner.refreshRemoteVideo(uid)
            }
            2 -> if (owner.isReusable(uid)) {
                if (DebugFlags.enabled) {
                    Log.i("LiveSDK.RTC", "host playback ready uid=$uid via=decoding")
                }
                owner.onHostStreamActive?.invoke(uid, "decoding")
            }
            else -> {
                owner.remoteUid = uid
                owner.refreshRemoteVideo(uid)
                owner.runOnMain(RtcCallbackTask(5, owner))
            }
        }
    }
}
