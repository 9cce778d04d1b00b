package com.zb.live.sdk.container

import app.bridge.ImTicket
import app.bridge.SdkRuntime
import app.logging.LiveLog

import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.LiveFeedRoom

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal class LiveRoomCoordinator {

    suspend fun enterRoomClaimed(
        room: LiveFeedRoom,
        isSwitch: Boolean,
        allowInPlaceRtc: Boolean,
        gen: Int,
        imTicket: ImTicket,
    ) {
        // This stays -1 unless the failure path supplies a code.
        var roomEnterFailCode = -1
        LiveLog.info(
            "LiveRoomCoord",
            "enterRoom room=${room.roomId} switch=$isSwitch allowInPlace=$allowInPlaceRtc mode=$mode gen=$gen",
        )
        FeedAcceptTrace.roomSwitch(
            event = "coord_enter_start",
            targetIndex = feed.currentPagerIndex(),
            targetRoomId = room.roomId,
            uiRoomId = session?.roomId ?: "",
            sdkRoomId = SdkRuntime.rtc.roomId ?: "",
            gen = gen,
            roomIds = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), feed.currentPagerIndex()),
            extra = "switch=$isSwitch allowInPlace=$allowInPlaceRtc",
        )
        withContext(Dispatchers.Main) {
            enterRoomClaimedPrepare(room)
        }
        val primaryReadyOnTarget = player.isPrimaryReadyForEnter(room)
        feed.auditVideo(
            "coord_enter_pre",
            room.roomId,
            session?.roomId ?: "",
            "switch=$isSwitch primaryReadyOnTarget=$primaryReadyOnTarget allowInPlace=$allowInPlaceRtc gen=$gen",
        )
        // 进房前回调
        onPrepareRoomEnter?.invoke()
        if (!isSwitch) {
            // 非切换进房时先保持封面
            onKeepCovers?.invoke(true)
        }
        try {
            val rtcSameRoomOk = SdkRuntime.rtc.roomId == room.roomId && SdkRuntime.rtc.active
            // When the primary player is already ready on this room, only the session is entered.
            // The fetch, the RTC/IM start and the player stop are skipped.
            if (primaryReadyOnTarget) {
                feed.auditVideo(
                    "coord_session_only",
                    room.roomId,
                    session?.roomId ?: "",
                    "switch=$isSwitch primaryVideo=${player.isStreamReadyFor(room.roomId)}",
                )
                FeedAcceptTrace.coordinatorSessionOnly(room.roomId, isSwitch)
                enterRoomSessionOnly(
                    room = room,
                    gen = gen,
                    isSwitch = isSwitch,
                    imTicket = imTicket,
                )
                return@enterRoomClaimed
            } else {
                // Capabilities are released only when switching away or when already in ROOM mode.
                if (isSwitch || mode == LiveContainerMode.ROOM) {
                    leaveRoomCapabilitiesOnly()
                    // Each suspension point can let a newer enter take over, so the generation and
                    // room are re-checked before any further state is touched.
                    if (!isEnterStillCurrent(gen, room.roomId)) {
                        dropStaleEnter(gen, room.roomId, "before_stop")
                        return@enterRoomClaimed
                    }
                    // 同房间已有 RTC 时不 stop
                    if (!rtcSameRoomOk && !player.isRtcActiveOn(room)) {
                        player.stop()
                    }
                }
                FeedAcceptTrace.roomClosedEnterPostStart(room.roomId)
                val s = withContext(Dispatchers.IO) {
                    enterRoomClaimedFetch(room)
                }
                if (!isEnterStillCurrent(gen, room.roomId)) {
                    dropStaleEnter(gen, room.roomId, "after_fetch")
                    return@enterRoomClaimed
                }
                // A null result ends this enter without commit or failure handling.
                val upgradedInPlace = runRtcAndImParallel(
                    s = s,
                    gen = gen,
                    roomId = room.roomId,
                    imTicket = imTicket,
                    upgradeInPlace = {
                        enterRoomClaimedUpgrade(room, allowInPlaceRtc, s)
                    },
                ) ?: return@enterRoomClaimed
                if (!isEnterStillCurrent(gen, room.roomId)) {
                    dropStaleEnter(gen, room.roomId, "before_apply")
                    return@enterRoomClaimed
                }
                applyLiveAccessMediaGate(room.roomId, s.liveAccess, s.liveAccessResolved)
                withContext(Dispatchers.Main) {
                    feed.resyncVideoAfterEnterAwait(room)
                }
                finishEnter(
                    room = room,
                    isSwitch = isSwitch,
                    gen = gen,
                    session = s,
                    upgradedInPlace = upgradedInPlace,
                )
                return@enterRoomClaimed
            }
        } catch (e: CancellationException) {
            // Coroutine cancellation is rethrown so that it never goes through the failure path,
            // which would set the ERROR overlay and notify H5.
            throw e
        } catch (e: Throwable) {
            // A null result means a newer enter has superseded this one, so the failure callbacks
            // and recovery are skipped.
            roomEnterFailCode = handleEnterFailure(room, isSwitch, gen, e) ?: return@enterRoomClaimed
        }
        // Every branch of the try returns, so this point is reached only after handleEnterFailure
        // has returned a code for a still-current enter.
        emitSnapshot()
        // 进房失败通知 H5
        FeedAcceptTrace.roomClosedFlow("native_notify_h5", room.roomId, roomEnterFailCode, "host=${room.hostName} switch=$isSwitch")
        onRoomEnterFailed?.invoke(room, lastError ?: "enter failed", roomEnterFailCode, isSwitch)
        onError?.invoke(lastError ?: "enter failed")
        // Only a 6018 during a switch triggers recovery. A 6002, or a 6018 on a first enter, is
        // reported but not recovered.
        if (roomEnterFailCode == 6018 && isSwitch) {
            withContext(Dispatchers.Main) {
                enterRoomClaimedRecover(room, roomEnterFailCode)
            }
        }
    }

    /** 校验进房仍有效后提交进房状态并记录 */
    private suspend fun finishEnter(
        room: LiveFeedRoom,
        isSwitch: Boolean,
        gen: Int,
        session: LiveEnterSession,
        upgradedInPlace: Boolean,
    ) {
        // The resync suspends on Main, so staleness is checked again before committing state.
        if (!isEnterStillCurrent(gen, room.roomId)) {
            dropStaleEnter(gen, room.roomId, "before_apply_resync")
            return
        }
        // Readiness is read after the resync so the committed state reflects the resynced player.
        val playbackReady = player.isStreamReadyFor(room.roomId)
        commitRoomEnterState(
            room = room,
            session = session,
            isSwitch = isSwitch,
            upgradedInPlace = upgradedInPlace,
            playbackReady = playbackReady,
        )
        feed.auditVideo(
            "coord_enter_ok",
            room.roomId,
            session.roomId,
            "switch=$isSwitch upgradedInPlace=$upgradedInPlace",
        )
        FeedAcceptTrace.coordinatorEnter(session.roomId, isSwitch, upgradedInPlace)
        FeedAcceptTrace.roomSwitch(
            event = "coord_enter_ok",
            targetIndex = feed.currentPagerIndex(),
            targetRoomId = room.roomId,
            uiRoomId = session.roomId,
            sdkRoomId = SdkRuntime.rtc.roomId ?: "",
            gen = gen,
            roomIds = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), feed.currentPagerIndex()),
            extra = "switch=$isSwitch upgradedInPlace=$upgradedInPlace im=${session.imChannel}",
        )
        LiveLog.info(
            "LiveRoomCoord",
            "ROOM ready room=${session.roomId} switch=$isSwitch upgradedInPlace=$upgradedInPlace gen=$gen",
        )
    }

    /** 返回失败码；进房已过期时返回 null */
    private suspend fun handleEnterFailure(room: LiveFeedRoom, isSwitch: Boolean, gen: Int, e: Throwable): Int? {
        LiveLog.error("LiveRoomCoord", "enterRoom failed switch=$isSwitch", e)
        // A stale enter must not overwrite the state of the enter that replaced it.
        if (!isEnterStillCurrent(gen, room.roomId)) {
            dropStaleEnter(gen, room.roomId, "failure")
            return null
        }
        SdkRuntime.cancelRoomTicket(room.roomId)
        activeImIntent = null
        lastRoom = room
        mode = LiveContainerMode.ROOM
        overlay = LiveOverlayState.ERROR
        lastError = e.message ?: "enter failed"
        session = null
        // 失败也保持封面
        onKeepCovers?.invoke(true)
        // Any exception other than RoomEnterException maps to -1.
        val roomEnterFailCode = (e as? RoomEnterException)?.code ?: -1
        // 6002 / 6018：记录并在主线程处理
        if (roomEnterFailCode == 6002 || roomEnterFailCode == 6018) {
            FeedAcceptTrace.roomClosedFlow("enter_post_fail", room.roomId, roomEnterFailCode, "msg=${lastError ?: ""} switch=$isSwitch")
            withContext(Dispatchers.Main) {
                enterRoomClaimedFailureNotify(room, roomEnterFailCode)
            }
        }
        return roomEnterFailCode
    }
}
