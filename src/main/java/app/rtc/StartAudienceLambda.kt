/*
 * Joins the default RTC channel as audience for one room, guarded by joinGeneration, so a task
 * from an outdated generation does nothing. It checks appId, channel and token and reports any
 * missing value through onError. It then leaves Ex rooms, resets the controller's per-room video
 * state, records the new room, channel and uid, and makes sure the engine exists. It either joins
 * at once or leaves first and defers the join. An exception during engine setup or join is
 * reported through onError and stops the controller.
 */
package app.rtc

import android.util.Log
import app.callbacks.Action
import app.debug.DebugFlags
import app.gift.DeferredTask

class StartAudienceLambda(
    val generation: Int,
    val controller: RtcController,
    val appId: String,
    val channel: String,
    val token: String,
    val roomId: String,
    val uid: Int,
    val role: Int,
) : Action {

    override fun invoke() {
        if (generation != controller.joinGeneration.get()) {
            controller.joinGeneration.get()
        } else if (appId.isBlank()) {
            Log.e("LiveSDK.RTC", "appId empty, skip join")
            controller.onError?.invoke("agora appId missing")
        } else if (!channel.isBlank() && !token.isBlank()) {
            // Any join request queued by an earlier task is discarded.
            controller.pendingJoin = null
            // Captured before connection is nulled below, because it decides needsLeave.
            val wasConnected = controller.connection != null
            // With exLeaveAllPending set, every Ex room is left. Otherwise only this room's Ex
            // channel is left, its pending promotion is dropped and cleanup runs.
            val leaveAll = controller.exLeaveAllPending
            val engineEx = controller.engine
            if (engineEx != null) {
                if (leaveAll) {
                    controller.exChannels.leaveAllRooms(engineEx)
                    controller.log("RTC_EX_LEAVE_ALL reason=clear_before_default_leave room=$roomId")
                } else {
                    controller.exChannels.leaveRoom(engineEx, roomId, "leave")
                    controller.exChannels.pendingPromotion = null
                    controller.exChannels.cleanup(engineEx)
                }
            }
            controller.connection = null
            // the default channel has to be left before joining again
            val needsLeave = if (!leaveAll) {
                if (wasConnected) {
                    controller.leavingChannel = false
                    false
                } else {
                    controller.engineReady || controller.leavingChannel || !controller.currentChannel.isNullOrBlank()
                }
            } else {
                controller.exLeaveAllPending = false
                true
            }
            val previousRoomId = controller.currentRoomId
            // The feed texture is dropped only when switching from a different, non-blank room.
            // Rejoining the same room keeps it.
            if (previousRoomId != null && !previousRoomId.isBlank() && previousRoomId != roomId) {
                controller.feedTexture = null
                controller.log("RTC_CLEAR_FEED_TEXTURE prev=$previousRoomId target=$roomId")
            }
            controller.resetPromotion()
            controller.cancelFrameWatch()
            controller.remoteVideoBound = false
            // resetting stays true only while the remote canvas is cleared and remoteUid is
            // zeroed.
            controller.resetting = true
            controller.awaitingFirstFrame = true
            controller.firstFrameDecoded = false
            controller.primaryFrameReady = false
            controller.clearRemoteCanvas()
            controller.remoteUid = 0
            controller.resetting = false
            // The generation is checked again after the reset. If joinGeneration moved meanwhile,
            // the state is still reset but the room is neither recorded nor joined.
            if (generation == controller.joinGeneration.get()) {
                controller.currentRoomId = roomId
                controller.currentChannel = channel
                controller.uid = uid
                controller.remoteUid = 0
                controller.engineReady = false
                controller.remoteVideoBound = false
                controller.resetting = false
                controller.cancelFrameWatch()
                try {
                    // ensureEngine may throw, which the catch below handles. If engine is still
                    // null afterwards, nothing joins and no error is reported.
                    RtcController.ensureEngine(controller, appId)
                    val engine = controller.engine
                    if (engine != null) {
                        val request = JoinRequest(generation, roomId, channel, token, appId, role, uid)
                        // When a leave is needed, the join waits in pendingJoin and DeferredTask
                        // runs after 800 ms. Otherwise it joins at once.
                        if (needsLeave) {
                            controller.pendingJoin = request
                            // Setting leavingChannel makes needsLeave true for a following
                            // unconnected task as well.
                            controller.leavingChannel = true
                            engine.leaveChannel()
                            controller.mainHandler.postDelayed(DeferredTask(controller, generation, roomId, channel), 800L)
                        } else {
                            controller.joinChannel(request)
                        }
                    }
                } catch (e: Throwable) {
                    if (DebugFlags.enabled) {
                        Log.e("LiveSDK.RTC", "startAudience failed", e)
                    } else {
                        Log.e("LiveSDK.RTC", "startAudience failed")
                    }
                    controller.onError?.invoke(e.message ?: "rtc start failed")
                    // stop runs only after onError has been told.
                    controller.stop()
                }
            }
        } else {
            Log.e("LiveSDK.RTC", "channel/token empty room=$roomId")
            controller.onError?.invoke("rtc credentials missing")
        }
    }
}
