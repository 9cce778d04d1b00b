/*
 * Performs controller cleanup or refresh chosen by kind: 0 tears down rendering and unbinds views,
 * 1 to 3 report a lost stream with a reason, 4 leaves the default channel unless a connection
 * holds it, and any other value re-shows views and rebinds remote video. RtcEventHandler queues
 * kinds 1 to 3, and RemoteUidTask queues the refresh with kind 5.
 */
package app.rtc

import android.view.View

class RtcCallbackTask(
    val kind: Int,
    val owner: RtcController,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                val rc = owner
                rc.teardownRender()
                rc.runOnMain(FlagLambda(rc, true, 3))
                rc.releaseSurface()
                rc.rootView?.removeAllViews()
                rc.rootView = null
                rc.containerView = null
                rc.setRemoteView(null)
                // Binding state is reset field by field, so a later bind starts with no target,
                // unbound and nothing pending.
                val state = rc.bindState
                state.target = null
                state.bound = false
                state.pending = false
            }
            1 -> owner.handleStreamLost("videoStopped")
            2 -> owner.handleStreamLost("videoFailed")
            3 -> owner.handleStreamLost("userOffline")
            4 -> {
                val rc = owner
                // With connection set, nothing below runs and the default channel keeps its state.
                if (rc.connection != null) {
                    rc.log("RTC_LEAVE_DEFAULT_KEEP_EX skip mode=ex_primary room=${rc.currentRoomId}")
                } else {
                    if (rc.engineReady && (rc.engineReady || rc.silenced)) {
                        // With ex rooms still open, the engine stays joined and the default stream
                        // is only silenced; with none, the engine leaves and the ready and
                        // silenced flags are cleared.
                        if (rc.exChannels.rooms.size > 0) {
                            rc.silenceDefaultKeep(rc.remoteUid, "leave_primary_with_ex")
                        } else {
                            // runCatching keeps a throwing leaveChannel from aborting the state
                            // reset that follows.
                            runCatching { rc.engine?.leaveChannel() }
                            rc.engineReady = false
                            rc.joinPending = true
                            rc.silenced = false
                        }
                    }
                    // This reset runs whether or not the engine was joined, so room, channel, host
                    // uid, view and canvas state return to empty in this branch.
                    rc.resetJoinState()
                    rc.cancelPendingRelease()
                    rc.clearPending()
                    rc.hostActive = false
                    rc.remoteReady = false
                    rc.firstFrameSeen = false
                    rc.canvasDirty = true
                    rc.canvasBound = false
                    rc.detachPreDraw()
                    rc.setRemoteView(null)
                    rc.remoteUid = 0
                    rc.currentRoomId = null
                    rc.currentChannel = null
                    rc.currentHostUid = 0
                    rc.sharedTexture = null
                    rc.log("RTC_LEAVE_DEFAULT_KEEP_EX mode=leave_default warms=${rc.exChannels.warmSummary()}")
                }
            }
            else -> {
                val rc = owner
                rc.rootView?.let { root ->
                    root.visibility = View.VISIBLE
                    root.requestLayout()
                }
                rc.containerView?.let { it.visibility = View.VISIBLE }
                rc.containerView?.requestLayout()
                val uid = rc.remoteUid
                if (util.SdkHelpers.isValidUid(uid)) {
                    rc.refreshRemoteVideo(uid)
                    rc.remoteView?.let { rc.attachPreDraw(it, uid) }
                }
            }
        }
    }
}
