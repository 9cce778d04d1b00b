/*
 * Turns engine callbacks for one Ex slot into work on owner.handler; onError only logs. Each
 * remote-user callback first drops any uid that owner.matchesUid rejects for the slot. The frame
 * tasks capture slot.generation as it stands when the engine calls back.
 */
package app.rtc

import android.util.Log
import app.debug.DebugFlags
import app.gift.DeferredTask
import io.agora.rtc2.IRtcEngineEventHandler

/** The engine callbacks of one Ex (preload) channel: each becomes a task posted for its slot. */
class DualEventHandler(
    val owner: RtcRoomController,
    val slot: FeedState,
) : IRtcEngineEventHandler() {

    override fun onError(err: Int) {
        owner.logger("RTC_DUAL_ERROR room=${slot.roomId} err=$err")
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        // The join only counts if this slot is still the one mapped to its roomId and is still
        // JOINING. A callback from a replaced or leaving slot therefore changes nothing.
        owner.handler.post {
            if (owner.rooms[slot.roomId] === slot && slot.state == FeedStatus.JOINING) slot.state = FeedStatus.JOINED
        }
        owner.handler.post(DeferredTask(owner, slot, channel, uid))
    }

    override fun onLeaveChannel(stats: IRtcEngineEventHandler.RtcStats?) {
        // A local leave posts SlotLeaveTask kind 0, while a remote user going offline posts kind
        // 1.
        owner.handler.post(SlotLeaveTask(owner, slot, 0))
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        if (!owner.matchesUid(slot, uid)) return
        owner.handler.post(CallbackDispatchTask(owner, slot, uid))
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        if (!owner.matchesUid(slot, uid)) return
        if (DebugFlags.enabled) Log.i("LiveSDK.RTC", "ex remote offline room=${slot.roomId} uid=$uid reason=$reason")
        owner.handler.post(SlotLeaveTask(owner, slot, 1))
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        if (!owner.matchesUid(slot, uid)) return
        // slot.generation is read on the callback's thread, before the post.
        owner.handler.post(DecodingFirstFrameTask(owner, slot, slot.generation, uid, state))
    }

    override fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) {
        if (!owner.matchesUid(slot, uid)) return
        owner.handler.post(PhysicalFirstFrameTask(owner, slot, slot.generation, uid, width, height))
    }

    override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
        if (!owner.matchesUid(slot, uid)) return
        owner.handler.post(FirstAudioTask(owner, slot, uid, elapsed))
    }
}
