/*
 * Receives engine callbacks and turns those for the expected host into tasks posted through
 * postFrameEvent, each paired with a snapshot of controller state taken when the callback arrives.
 * A join success is accepted only while its channel, generation, room and host uid still match the
 * controller under its lock; it then claims joinedGeneration for JoinSuccessTask to check. Leave
 * completions post DispatchRunnable kind 2, and errors raised before the engine is ready go to
 * onJoinFailed.
 */
package app.rtc

import android.util.Log
import app.common.DispatchRunnable
import app.debug.DebugFlags
import io.agora.rtc2.IRtcEngineEventHandler

class RtcEventHandler(
    val owner: RtcController,
) : IRtcEngineEventHandler() {

    override fun onError(err: Int) {
        Log.e("LiveSDK.RTC", "agora error=$err")
        // Error 109 is logged as an invalid token, and the join-failure report below still applies
        // to it.
        if (err == 109) {
            owner.log("RTC_TOKEN_INVALID room=${owner.currentRoomId.orEmpty()} err=109")
        }
        // Once engineReady is set, errors are only logged and no join failure is raised.
        if (!owner.engineReady) owner.onJoinFailed?.invoke("agora error $err")
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        // The snapshot is taken before any check, so the posted task is judged against the state
        // seen when the callback arrived.
        val snapshot = RtcController.snapshotState(owner)
        if (DebugFlags.enabled) {
            Log.i("LiveSDK.RTC", "join ok channel=$channel uid=$uid elapsed=$elapsed")
        }
        // A named channel other than the snapshot's belongs to another join and is dropped; a null
        // or blank channel is not rejected here.
        if (!channel.isNullOrBlank() && channel != snapshot.channel) {
            return
        }
        // Only a join whose generation is still the awaited default one is handled; the claim
        // below resets awaitingDefaultJoinGeneration to -1, so a repeat success for that
        // generation is ignored.
        val isDefaultCallback = snapshot.awaitingDefaultJoinGeneration == snapshot.generation
        if (!isDefaultCallback) {
            return
        }
        // Live fields are rechecked under the lock because another join may start after the
        // snapshot; the claim and reset share this block, so two callbacks cannot both claim one
        // generation.
        val stale = synchronized(owner.lock) {
            val gen = snapshot.generation
            if (owner.joinGeneration.get() != gen || owner.awaitingDefaultJoinGeneration != gen ||
                snapshot.roomId != owner.currentRoomId || snapshot.channel != owner.currentChannel ||
                snapshot.expectedHostUid != owner.currentHostUid
            ) {
                true
            } else {
                owner.joinedGeneration = gen
                owner.awaitingDefaultJoinGeneration = -1
                false
            }
        }
        if (stale) {
            return
        }
        owner.postFrameEvent(snapshot, "onJoinChannelSuccess", 0, false, JoinSuccessTask(owner, snapshot, uid, channel, elapsed))
    }

    override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
        if (DebugFlags.enabled) Log.i("LiveSDK.RTC", "leave ok")
        owner.mainHandler.post(DispatchRunnable(owner, 2))
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        val snapshot = RtcController.snapshotState(owner)
        if (DebugFlags.enabled) {
            Log.i("LiveSDK.RTC", "remote joined uid=$uid expectedHost=${owner.currentHostUid}")
        }
        if (!snapshot.matchesHostUid(uid)) {
            if (DebugFlags.enabled) {
                Log.w("LiveSDK.RTC", "ignore remote joined uid=$uid (host filter)")
            }
            return
        }
        owner.postFrameEvent(snapshot, "onUserJoined", uid, true, RemoteUidTask(owner, uid, 3))
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        val snapshot = RtcController.snapshotState(owner)
        if (DebugFlags.enabled) {
            Log.i("LiveSDK.RTC", "remote offline uid=$uid reason=$reason")
        }
        if (!snapshot.matchesHostUid(uid)) return
        owner.postFrameEvent(snapshot, "onUserOffline", uid, true, RtcCallbackTask(3, owner))
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        val snapshot = RtcController.snapshotState(owner)
        if (!snapshot.matchesHostUid(uid)) {
            // Only starting and decoding states from other uids earn a warning; other states are
            // dropped silently.
            if (state == 1 || state == 2) {
                if (DebugFlags.enabled) {
                    Log.w(
                        "LiveSDK.RTC",
                        "ignore remote video state=$state uid=$uid expectedHost=${owner.currentHostUid}",
                    )
                }
            }
            return
        }
        when (state) {
            // A stopped state counts as a lost stream only for reason 0 or 7; other reasons, and
            // states not listed here, post nothing.
            0 -> if (reason == 0 || reason == 7) {
                owner.postFrameEvent(snapshot, "remoteVideoStopped", uid, true, RtcCallbackTask(1, owner))
            }
            1 -> owner.postFrameEvent(snapshot, "remoteVideoStarting", uid, true, RemoteUidTask(owner, uid, 1))
            2 -> owner.postFrameEvent(snapshot, "remoteVideoDecoding", uid, true, RemoteUidTask(owner, uid, 2))
            4 -> owner.postFrameEvent(snapshot, "remoteVideoFailed", uid, true, RtcCallbackTask(2, owner))
        }
    }

    override fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) {
        val snapshot = RtcController.snapshotState(owner)
        // The frame is logged with its room and uid match before filtering, so a mismatched frame
        // still leaves a trace.
        owner.log(
            "RTC_FRAME_CALLBACK path=default callbackRoom=${snapshot.roomId.orEmpty()}" +
                " currentRoom=${owner.currentRoomId.orEmpty()}" +
                " uidMatch=${if (uid == snapshot.expectedHostUid) 1 else 0}" +
                " size=${width}x$height elapsed=$elapsed",
        )
        if (DebugFlags.enabled) {
            Log.i(
                "LiveSDK.RTC",
                "first frame uid=$uid ${width}x$height elapsed=$elapsed expectedHost=${owner.currentHostUid}",
            )
        }
        if (!snapshot.matchesHostUid(uid)) {
            if (DebugFlags.enabled) {
                Log.w(
                    "LiveSDK.RTC",
                    "ignore first frame uid=$uid expectedHost=${owner.currentHostUid}" +
                        " — video will decode but not bind TextureView",
                )
            }
            return
        }
        owner.postFrameEvent(snapshot, "onFirstRemoteVideoFrame", uid, true, RemoteUidTask(owner, uid, 0))
    }

    override fun onConnectionLost() {
        if (DebugFlags.enabled) Log.w("LiveSDK.RTC", "connection lost")
    }

    override fun onConnectionStateChanged(state: Int, reason: Int) {
        if (DebugFlags.enabled) Log.i("LiveSDK.RTC", "connection state=$state reason=$reason")
    }
}
