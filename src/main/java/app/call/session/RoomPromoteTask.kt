/*
 * Runs one of two jobs picked by the constructor: mode 0 renews the chat token and reports -1 if
 * that call throws, while mode 1 promotes a joined feed slot to the active room. Promotion works
 * on the controller's exChannels first, and when switching it mutes and unsubscribes the other
 * rooms and subscribes the target. It then records success in the caller's BooleanRef and, if a
 * room snapshot exists, copies it into the controller's current-room fields. Without a first frame
 * yet, it also arms a 15000 ms release task and schedules a feed retry.
 */
package app.call.session

import util.SdkHelpers
import app.rtc.FeedStatus
import app.rtc.RtcController
import app.rtc.TaskRunnable
import io.agora.chat.ChatClient
import io.agora.rtc2.RtcEngineEx
import kotlin.jvm.internal.Ref

/**
 * 续期聊天 token，或将后台房间的画面提升为当前活跃房间。
 */
class RoomPromoteTask private constructor(
    private val mode: Int,
    /** 模式 0 时保存要续期的 token，模式 1 时为目标房间 ID。 */
    private val roomId: String,
    private val target: Any,
    private val state: Any?,
    private val context: Any
) : () -> Unit {
    /**
     * Token mode: the token is stored in the roomId field and the callback in state, which invoke
     * casts back.
     */
    constructor(
        token: String,
        manager: ChatRoomManager,
        callback: ErrorCodeCallback,
        logger: ImManager
    ) : this(0, token, manager, callback, logger)

    /**
     * Promotion mode: flag receives the outcome and engine drives the per-connection Ex calls.
     */
    constructor(
        controller: RtcController,
        roomId: String,
        flag: Ref.BooleanRef,
        engine: RtcEngineEx
    ) : this(1, roomId, controller, flag, engine)

    override fun invoke() {
        // Any mode but 0 promotes and returns early; mode 0 falls through to token renewal.
        if (mode != 0) {
            val controller = target as RtcController
            val flag = state as Ref.BooleanRef
            val engine = context as RtcEngineEx
            // True when the controller holds no connection, has a ready engine and points at
            // another room; only then is previousUid kept.
            val leavingIdleRoom = controller.connection == null &&
                controller.engineReady &&
                controller.currentRoomId != roomId
            // This is controller.remoteUid when SdkHelpers.isValidUid accepts it, otherwise 0.
            val previousUid = if (leavingIdleRoom) {
                SdkHelpers.isValidUid(controller.remoteUid)
                    .takeIf { it }
                    ?.let { controller.remoteUid }
                    ?: 0
            } else {
                0
            }
            val feedManager = controller.exChannels
            var promoted = false
            val slots = feedManager.rooms
            val slot = slots[roomId]
            // Each failed check only logs its reason and leaves promoted false, so the controller
            // update below is skipped.
            if (slot == null) {
                feedManager.logger("RTC_PROMOTE_FAIL reason=no_slot room=$roomId")
            } else if (slot.state != FeedStatus.JOINED) {
                feedManager.logger("RTC_PROMOTE_FAIL reason=not_joined room=$roomId")
            } else if (feedManager.getRoomView(slot) == null) {
                feedManager.logger("RTC_PROMOTE_FAIL reason=no_canvas room=$roomId")
            } else {
                feedManager.engine = engine
                feedManager.touchRoom(roomId)
                // Already active with video and audio subscribed: the slot is not re-switched and
                // only warm rooms are muted; with audioAfterVideoEnabled off, the slot's audio is
                // hard-muted and updateSubscription gets false.
                if (feedManager.activeRoomId == roomId && slot.videoSubscribed && slot.audioSubscribed) {
                    feedManager.muteWarmRooms(engine)
                    if (!feedManager.audioAfterVideoEnabled) {
                        feedManager.hardMuteAudio(engine, slot, "feed_hide_active")
                        feedManager.updateSubscription(engine, slot, false, "feed_hide_active")
                        feedManager.logger(
                            "RTC_PROMOTE_SECONDARY room=$roomId uid=${slot.remoteUid} mode=already_active_paused frame=${
                                if (slot.firstFrame) 1 else 0
                            } audio=0"
                        )
                    } else {
                        feedManager.logger(
                            "RTC_PROMOTE_SECONDARY room=$roomId uid=${slot.remoteUid} mode=already_active frame=${
                                if (slot.firstFrame) 1 else 0
                            } audio=1"
                        )
                        feedManager.logger("RTC_AUDIO_READY room=$roomId uid=${slot.remoteUid} via=already_active")
                    }
                } else {
                    val previousPrimary = feedManager.activeRoomId
                    // The old primary is demoted here only, and only if its slot still exists; the
                    // loop below skips it by key.
                    if (!previousPrimary.isNullOrEmpty() && previousPrimary != roomId) {
                        val previousSlot = slots[previousPrimary]
                        if (previousSlot != null) {
                            feedManager.hardMuteAudio(engine, previousSlot, "demote_warm")
                            feedManager.updateSubscription(engine, previousSlot, false, "demote_warm")
                            feedManager.logger(
                                "RTC_SWITCH_SUB demote_warm room=$previousPrimary uid=${previousSlot.remoteUid}"
                            )
                        }
                    }
                    // Other rooms with audio subscribed or a valid remote uid are hard-muted and
                    // given false; rooms with neither are left as they are.
                    for ((key, value) in slots) {
                        if (
                            key != roomId &&
                            key != previousPrimary &&
                            (value.audioSubscribed || SdkHelpers.isValidUid(value.remoteUid))
                        ) {
                            feedManager.hardMuteAudio(engine, value, "demote_warm")
                            feedManager.updateSubscription(engine, value, false, "demote_warm")
                        }
                    }
                    // Falls back to the host uid so the unmute and bind calls below have a valid
                    // uid.
                    if (!SdkHelpers.isValidUid(slot.remoteUid) && SdkHelpers.isValidUid(slot.hostUid)) {
                        slot.remoteUid = slot.hostUid
                    }
                    // Audio opens only after a first frame and with audioAfterVideoEnabled set;
                    // otherwise the else branch below hard-mutes the slot.
                    val audioReady = slot.firstFrame && feedManager.audioAfterVideoEnabled
                    feedManager.updateSubscription(engine, slot, audioReady, "switch_sub")
                    val slotConnection = slot.connection
                    if (SdkHelpers.isValidUid(slot.remoteUid)) {
                        runCatching {
                            engine.muteRemoteVideoStreamEx(slot.remoteUid, false, slotConnection)
                        }
                    }
                    // Per-uid unmute and volume 100 need a valid uid; the connection-wide unmute
                    // runs either way.
                    if (audioReady) {
                        if (SdkHelpers.isValidUid(slot.remoteUid)) {
                            runCatching {
                                engine.muteRemoteAudioStreamEx(slot.remoteUid, false, slotConnection)
                            }
                            feedManager.setUserVolume(engine, slot, 100, "switch_sub")
                        }
                        runCatching {
                            engine.muteAllRemoteAudioStreamsEx(false, slotConnection)
                        }
                    } else {
                        feedManager.hardMuteAudio(engine, slot, "switch_sub_wait_frame")
                    }
                    if (SdkHelpers.isValidUid(slot.remoteUid)) {
                        feedManager.bindRemoteVideo(slot, slot.remoteUid)
                    }
                    // Set only after the demotions and the target's subscription and mute changes.
                    feedManager.activeRoomId = roomId
                    feedManager.logger(
                        "RTC_PROMOTE_SECONDARY room=$roomId uid=${slot.remoteUid} mode=switch_sub primaryWas=${
                            previousPrimary ?: ""
                        } frame=${if (slot.firstFrame) 1 else 0} audio=${if (audioReady) 1 else 0}"
                    )
                    if (audioReady) {
                        feedManager.logger("RTC_AUDIO_READY room=$roomId uid=${slot.remoteUid} via=switch_sub_warm")
                    }
                }
                promoted = true
            }
            // Written into the caller's Ref so whoever created it can read the result.
            flag.element = promoted
            if (flag.element) {
                val snapshot = controller.exChannels.getRoomSnapshot(roomId)
                // A null snapshot leaves the controller untouched even though the feed manager
                // already switched.
                if (snapshot != null) {
                    controller.resetPendingJoin()
                    controller.currentRoomId = snapshot.roomId
                    controller.currentChannel = snapshot.channel
                    controller.currentHostUid = snapshot.hostUid
                    controller.resetJoinState()
                    controller.remoteUid = snapshot.remoteUid
                    controller.setRemoteView(snapshot.textureView)
                    controller.sharedTexture = snapshot.textureView
                    controller.showCover()
                    controller.engineReady = true
                    controller.streamLost = false
                    controller.canvasDirty = false
                    controller.connection = snapshot.connection
                    controller.joinPending = false
                    // From an idle room, previousUid goes to silenceDefaultKeep; otherwise
                    // defaultUid is passed again only when silenced is already true.
                    if (leavingIdleRoom) {
                        controller.silenceDefaultKeep(previousUid, "after_ex_promote")
                    } else if (controller.silenced) {
                        controller.silenceDefaultKeep(
                            controller.defaultUid,
                            "reaffirm_after_ex_switch"
                        )
                    }
                    val targetUid = snapshot.remoteUid
                    val feedEngine = controller.engine
                    // Uses controller.engine, not the engine passed in, clearing the video mute on
                    // the snapshot uid or, if that is invalid, on defaultUid; nothing is unmuted
                    // when both are invalid or the engine is null.
                    if (
                        feedEngine != null &&
                        (
                            SdkHelpers.isValidUid(targetUid) ||
                                SdkHelpers.isValidUid(controller.defaultUid)
                            )
                    ) {
                        val finalUid = if (SdkHelpers.isValidUid(targetUid)) {
                            targetUid
                        } else {
                            controller.defaultUid
                        }
                        runCatching {
                            feedEngine.muteRemoteVideoStream(finalUid, false)
                        }
                        controller.log(
                            "RTC_CLEAR_DEFAULT_VIDEO_MUTE uid=$finalUid lingering=${
                                if (controller.silenced) 1 else 0
                            }"
                        )
                    }
                    controller.exChannels.muteWarmRooms(engine)
                    RtcController.applyRemoteGate(controller, "ex_promote")
                    // A first frame with a valid uid marks the stream live and calls
                    // onHostStreamActive; otherwise the ready flags drop and canvasBound follows
                    // uid validity alone.
                    if (snapshot.firstFrame && SdkHelpers.isValidUid(snapshot.remoteUid)) {
                        controller.hostActive = true
                        controller.remoteReady = true
                        controller.firstFrameSeen = true
                        controller.canvasBound = true
                        controller.onHostStreamActive?.invoke(snapshot.remoteUid, "ex_promote")
                    } else {
                        controller.hostActive = false
                        controller.remoteReady = false
                        controller.firstFrameSeen = false
                        controller.canvasBound = SdkHelpers.isValidUid(snapshot.remoteUid)
                        // An earlier pending release is cancelled before a new TaskRunnable,
                        // stamped with the current joinGeneration, is stored and posted for 15000
                        // ms.
                        controller.cancelPendingRelease()
                        val generation = controller.joinGeneration.get()
                        val releaseTask = TaskRunnable(generation, controller)
                        controller.pendingRelease = releaseTask
                        controller.mainHandler.postDelayed(releaseTask, 15000L)
                        // Retry uid: remote if valid, else host if valid, else 0; an invalid
                        // remote with a valid host 42 retries with 42.
                        RtcController.scheduleFeedRetry(
                            controller,
                            roomId,
                            when {
                                SdkHelpers.isValidUid(snapshot.remoteUid) -> snapshot.remoteUid
                                SdkHelpers.isValidUid(snapshot.hostUid) -> snapshot.hostUid
                                else -> 0
                            }
                        )
                    }
                }
            }
            return
        }
        val callback = state as ErrorCodeCallback
        // A synchronous throw from renewToken is logged and reported as -1; the SDK call itself
        // gets the callback wrapped in LoginCallbackAdapter.
        try {
            ChatClient.getInstance().renewToken(roomId, LoginCallbackAdapter(callback))
        } catch (throwable: Throwable) {
            ImManager.logError("renewToken throw", throwable)
            callback.onResult(-1)
        }
    }
}
