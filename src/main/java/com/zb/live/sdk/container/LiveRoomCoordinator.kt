/*
 * Coordinates how a live container moves between the feed preview and a joined room: it starts
 * enters, switches rooms and exits, and publishes snapshots of the result. Every enter first
 * passes canStartEnter, then claimAndEnter takes a new value from switchGeneration and runs the
 * suspend enterRoomClaimed in enterJob. That path fetches an enter session on IO, runs the IM join
 * alongside the RTC step, applies the live-access media gate and commits mode, overlay and session
 * on success. Between steps isEnterStillCurrent is checked, so a later claim, an exit or a pager
 * move drops the older enter silently through dropStaleEnter. Failures are turned into ERROR
 * overlay state and reported through onRoomEnterFailed and onError.
 */
package com.zb.live.sdk.container

import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.FeedNavContext
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedRoom
import com.zb.live.sdk.player.LivePlayerController
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import app.bridge.RoomIntentTicket
import app.bridge.SdkRuntime
import app.gift.GiftTask
import app.live.fallback.BridgeCallback
import app.logging.LiveLog

/**
 * 直播容器协调入口 — 进房/切房/退房。
 */
class LiveRoomCoordinator(
    internal val feed: LiveFeedController,
    internal val player: LivePlayerController
) {
    @Volatile internal var mode: LiveContainerMode = LiveContainerMode.FEED
    @Volatile internal var overlay: LiveOverlayState = LiveOverlayState.FEED_PREVIEW
    /**
     * Non-null only after a committed enter; failure, exit and detach set it back to null, which
     * is one of the conditions isAlreadyInRoom tests.
     */
    @Volatile internal var session: LiveEnterSession? = null
    @Volatile internal var lastRoom: LiveFeedRoom? = null
    /** 最近一次进房是否为 RTC 就地升级。 */
    @Volatile internal var lastRtcUpgradedInPlace: Boolean = false
    /**
     * Cleared when an enter is claimed or committed and set from the exception message on failure;
     * it becomes errorMessage in the snapshot.
     */
    @Volatile internal var lastError: String? = null
    /**
     * Bumped by each claim, session-only lookup, exit and detach. An in-flight enter keeps the
     * value it claimed, and any mismatch makes it stale at its next check.
     */
    internal val switchGeneration = AtomicInteger(0)
    /**
     * At most one job per slot is kept: each is cancelled before being replaced and again on exit
     * and detach.
     */
    private var enterJob: Job? = null
    private var pagerSettleEnterJob: Job? = null
    private var roomLookupJob: Job? = null

    /**
     * Receives every snapshot produced by emitSnapshot, after commits, failures and entitlement
     * changes.
     */
    var onSnapshot: ((LiveContainerSnapshot) -> Unit)? = null
    var onPrepareRoomEnter: (() -> Unit)? = null
    var onOpenRoomPage: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onUpdateRoomPage: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onReturnToFeedPage: (() -> Unit)? = null

    /**
     * true keeps the covers over the video, false lets the video show; enters pass true before and
     * during a non-switch enter and on every failure.
     */
    var onKeepCovers: ((Boolean) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    /**
     * Arguments are the room, the error message, the failure code (-1 when the exception carried
     * none) and whether the enter was a switch.
     */
    var onRoomEnterFailed: ((LiveFeedRoom, String, Int, Boolean) -> Unit)? = null

    /** 当前进房会话的 IM ticket，退房时取消。 */
    @Volatile
    internal var activeImIntent: RoomIntentTicket? = null

    /** 写入房间池（主线程）。 */
    fun applyFeedPool(
        roomId: String,
        feedContext: FeedNavContext,
        rooms: List<LiveFeedRoom>,
        page: Int = 1,
        hasMore: Boolean = false
    ) {
        // Launched on Main, so the call returns before the pool is applied.
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            feed.applyRoomPool(rooms, roomId, feedContext, true, page, hasMore)
        }
    }

    fun enterCurrentFeedRoom() {
        // The pager room is read inside the launched coroutine, so it reflects the pool at the
        // moment the coroutine runs, not at the moment of the call.
        SdkRuntime.mainScope.launch {
            val room = feed.currentRoomOrNull()
            if (room == null) {
                onError?.invoke("no current feed room")
                return@launch
            }
            // Repeats the already-in-room test so that a duplicate call only logs; enterRoom would
            // reject it again through canStartEnter.
            if (isAlreadyInRoom(room.roomId)) {
                LiveLog.info(TAG, "enterCurrentFeedRoom ignored — already in ${room.roomId}")
                return@launch
            }
            enterRoom(room, isSwitch = false)
        }
    }

    fun enterRoom(room: LiveFeedRoom, isSwitch: Boolean = false, streamingAtEnter: Boolean = true) {
        // A rejected enter returns before any ticket is created, so nothing needs cancelling.
        if (!canStartEnter(room.roomId, isSwitch)) {
            return
        }
        // The IM ticket is created per enter and handed to claimAndEnter, which stores it as
        // activeImIntent.
        claimAndEnter(room, isSwitch, streamingAtEnter, SdkRuntime.createRoomTicket(room.roomId))
    }

    fun enterRoomById(
        roomId: String,
        context: FeedNavContext? = null,
        list: List<LiveFeedRoom>? = null,
        page: Int = 1,
        hasMore: Boolean = false,
        sessionOnly: Boolean = false,
        initialIndex: Int = 0
    ) {
        // In ROOM mode the call counts as a switch, which skips the already-in-room test; entering
        // the same room id again from ROOM mode therefore proceeds.
        if (!canStartEnter(roomId, mode == LiveContainerMode.ROOM)) {
            return
        }
        // 仅会话模式下不申请 IM ticket
        val ticket = if (sessionOnly) null else SdkRuntime.createRoomTicket(roomId)
        // A newer lookup replaces an older one that has not finished yet.
        roomLookupJob?.cancel()
        // The generation is captured before the coroutine starts; an exit or a claim that bumps it
        // while the pool is being applied makes this lookup give up.
        val gen = switchGeneration.get()
        roomLookupJob = SdkRuntime.mainScope.launch {
            if (context != null && list != null) {
                feed.applyRoomPool(list, roomId, context, true, page, hasMore)
            }
            if (gen != switchGeneration.get()) {
                return@launch
            }
            // Resolution order: the pager's current room if its id matches, then the list entry
            // with that id, then the list entry at initialIndex, whose id may differ from roomId.
            // With no match the lookup ends without any callback.
            val room = feed.currentRoomOrNull()?.takeIf { it.roomId == roomId }
                ?: list?.firstOrNull { it.roomId == roomId }
                ?: list?.getOrNull(initialIndex)
                ?: return@launch
            // The session-only branch claims its own generation here instead of going through
            // claimAndEnter, so enterJob is neither cancelled nor replaced on this path.
            if (sessionOnly) {
                enterRoomSessionOnly(room, switchGeneration.incrementAndGet(), mode == LiveContainerMode.ROOM, ticket)
            } else {
                claimAndEnter(room, mode == LiveContainerMode.ROOM, true, ticket)
            }
        }
    }

    /**
     * Bridge entry (live_seamlessEnter): looks the room up in the current pool or the given one
     * (EnterRoomById.kt) and enters it. A blank roomId enters the current feed room.
     */
    fun seamlessEnterRoom(
        roomId: String,
        context: FeedNavContext?,
        rooms: List<LiveFeedRoom>?,
        page: Int,
        hasMore: Boolean,
        preferCurrentPool: Boolean,
        maxLookupPages: Int,
        callback: BridgeCallback
    ) {
        // A blank id falls back to the pager's current room; a rejected non-blank id starts
        // nothing, yet the callback below still answers with code 0.
        if (roomId.isBlank()) {
            enterCurrentFeedRoom()
        } else if (canStartEnter(roomId, mode == LiveContainerMode.ROOM)) {
            // The ticket exists before the lookup runs, so an exit during the lookup can still
            // cancel it through cancelRoomIntent.
            val ticket = SdkRuntime.createRoomTicket(roomId)
            roomLookupJob?.cancel()
            // As in enterRoomById, an exit or another enter during the lookup makes it give up.
            val gen = switchGeneration.get()
            roomLookupJob = SdkRuntime.mainScope.launch {
                enterRoomById(context, rooms, preferCurrentPool, roomId, maxLookupPages, gen, ticket, page, hasMore)
            }
        }
        // "accepted" is sent once the entry is started or dropped, as EnterRoomLambda replies.
        callback(0, "accepted", JSONObject().put("roomId", roomId))
    }

    /** Claims a generation and runs the suspend [enterRoomClaimed] in [enterJob]. */
    internal fun claimAndEnter(
        room: LiveFeedRoom,
        isSwitch: Boolean,
        streamingAtEnter: Boolean,
        activeImIntent: RoomIntentTicket?
    ) {
        // The ticket is stored before the generation bump, so an exit running at the same time
        // cancels the ticket belonging to the newest claim.
        this.activeImIntent = activeImIntent
        // Example: enter A claims 5; a swipe to B claims 6 and cancels A's job. If A's coroutine
        // still reaches a check, 5 != 6 drops it.
        val myGen = switchGeneration.incrementAndGet()
        enterJob?.cancel()
        lastError = null
        enterJob = SdkRuntime.mainScope.launch {
            // Checked again inside the coroutine because the pager can move, or another claim can
            // land, between launch and dispatch.
            if (!isEnterStillCurrent(myGen, room.roomId)) {
                dropStaleEnter(myGen, room.roomId, "claim_superseded")
                return@launch
            }
            // Five arguments select the suspend overload: streamingAtEnter arrives there as
            // allowInPlaceRtc and myGen as gen.
            enterRoomClaimed(room, isSwitch, streamingAtEnter, myGen, activeImIntent)
        }
    }

    /** The first enter path, kept as it stood; enters run [claimAndEnter] instead. */
    private fun enterRoomClaimed(
        room: LiveFeedRoom,
        isSwitch: Boolean,
        streamingAtEnter: Boolean,
        activeImIntent: RoomIntentTicket?
    ) {
        this.activeImIntent = activeImIntent
        val myGen = switchGeneration.incrementAndGet()
        enterJob?.cancel()
        lastError = null
        enterJob = SdkRuntime.mainScope.launch {
            try {
                if (!isEnterStillCurrent(myGen, room.roomId)) {
                    dropStaleEnter(myGen, room.roomId, "claim_superseded")
                    return@launch
                }

                LiveLog.info(TAG, "enterRoom room=${room.roomId} switch=${isSwitch} gen=$myGen")

                val session = withContext(Dispatchers.IO) {
                    runCatching { SdkRuntime.auth.login(null) }
                    fetchEnterSession(room) ?: error("enter room failed")
                }

                if (!isEnterStillCurrent(myGen, room.roomId)) {
                    dropStaleEnter(myGen, room.roomId, "after_fetch")
                    return@launch
                }

                val rtcOk = runRtcAndImParallel(
                    session = session,
                    myGen = myGen,
                    roomId = room.roomId,
                    ticket = activeImIntent
                ) { isSwitch } ?: return@launch

                if (!isEnterStillCurrent(myGen, room.roomId)) {
                    dropStaleEnter(myGen, room.roomId, "after_transport")
                    return@launch
                }
                applyLiveAccessMediaGate(room.roomId, session.liveAccess, session.liveAccessResolved)

                withContext(Dispatchers.Main) {
                    commitRoomEnterState(room, session, isSwitch, rtcOk, streamingAtEnter)
                }
            } catch (ce: CancellationException) {
                throw ce
            } catch (e: Exception) {
                LiveLog.warn(TAG, "enter failed", e)
                lastError = e.message
                // 进房失败不改 mode；仅在 ROOM 内切到错误浮层
                if (e is RoomEnterException && mode == LiveContainerMode.ROOM) {
                    overlay = LiveOverlayState.ERROR
                }
                onKeepCovers?.invoke(true)
                val code = if (e is RoomEnterException) e.code else null
                onRoomEnterFailed?.invoke(room, e.message ?: "enter room failed", code ?: -1, isSwitch)
                onError?.invoke(e.message ?: "enter room failed")
                emitSnapshot()
            }
        }
    }

    /**
     * Exactly one of three outcomes happens: a session-only enter when the primary stream already
     * plays the target, a full enter (stop, fetch, RTC with IM, gate, commit), or a failure
     * report. Stale enters return silently at whichever check notices them.
     */
    internal suspend fun enterRoomClaimed(
        room: LiveFeedRoom,
        isSwitch: Boolean,
        allowInPlaceRtc: Boolean,
        gen: Int,
        imTicket: RoomIntentTicket?,
    ) {
        // Only the catch block reassigns this, so reaching the notification code below means the
        // enter failed and was still current.
        var roomEnterFailCode = -1
        LiveLog.info(
            "LiveRoomCoord",
            "enterRoom room=${room.roomId} switch=$isSwitch allowInPlace=$allowInPlaceRtc mode=$mode gen=$gen",
        )
        FeedAcceptTrace.roomSwitch(
            phase = "coord_enter_start",
            index = feed.currentPagerIndex(),
            targetRoomId = room.roomId,
            sessionRoomId = session?.roomId ?: "",
            rtcRoomId = SdkRuntime.rtc.currentRoomId ?: "",
            generation = gen,
            listSummary = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), feed.currentPagerIndex()),
            extra = "switch=$isSwitch allowInPlace=$allowInPlaceRtc",
        )
        // Runs on Main before any readiness reading, so the primaryReadyOnTarget value below
        // reflects the settled state.
        withContext(Dispatchers.Main) {
            settleDualChannelBeforeEnter(room)
        }
        // This reading picks the path: when true, the session-only enter reuses the stream already
        // playing and skips the stop and the RTC upgrade.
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
            // Read before capabilities are released; when RTC is already in this room with a ready
            // engine, the player is not stopped.
            val rtcSameRoomOk = SdkRuntime.rtc.currentRoomId == room.roomId && SdkRuntime.rtc.engineReady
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
                    myGen = gen,
                    isSwitch = isSwitch,
                    activeImIntent = imTicket,
                )
                return@enterRoomClaimed
            } else {
                // A stop is only considered when leaving another room (a switch or ROOM mode); a
                // first enter from the feed keeps the preview playing.
                if (isSwitch || mode == LiveContainerMode.ROOM) {
                    leaveRoomCapabilitiesOnly()
                    // Rechecked after the release because another claim may have landed while the
                    // gift stop was being posted.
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
                // The enter request runs on Dispatchers.IO; its result s feeds the RTC/IM step,
                // the media gate and finishEnter.
                val s = withContext(Dispatchers.IO) {
                    enterRoom(this, room)
                }
                if (!isEnterStillCurrent(gen, room.roomId)) {
                    dropStaleEnter(gen, room.roomId, "after_fetch")
                    return@enterRoomClaimed
                }
                // A null result means the enter went stale while IM and RTC ran; the method
                // returns without touching state or notifying anyone.
                val upgradedInPlace = runRtcAndImParallel(
                    entered = s,
                    gen = gen,
                    roomId = room.roomId,
                    imTicket = imTicket,
                    rtcWork = {
                        upgradeRoomPlayback(room, allowInPlaceRtc, s)
                    },
                ) ?: return@enterRoomClaimed
                if (!isEnterStillCurrent(gen, room.roomId)) {
                    dropStaleEnter(gen, room.roomId, "before_apply")
                    return@enterRoomClaimed
                }
                // Applied before the commit, so the room page opens with access already decided;
                // an unresolved access state leaves the gate untouched.
                applyLiveAccessMediaGate(room.roomId, s.liveAccess, s.liveAccessResolved)
                withContext(Dispatchers.Main) {
                    feed.resyncVideoAfterEnterAwait(room)
                }
                // finishEnter makes one last staleness check, so resync and commit can still be
                // dropped if the pager moved during resync.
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
            // Cancellation is rethrown so that a superseded enter never reaches the failure
            // reporting.
            throw e
        } catch (e: Throwable) {
            // A null code means the failure belonged to a stale enter; it is dropped without
            // snapshot or callbacks.
            roomEnterFailCode = handleEnterFailure(room, isSwitch, gen, e) ?: return@enterRoomClaimed
        }
        // Reached only after a current failure; handleEnterFailure has already set ERROR and
        // lastError, so the snapshot and both callbacks report them.
        emitSnapshot()
        // 进房失败通知 H5
        FeedAcceptTrace.roomClosedFlow("native_notify_h5", room.roomId, roomEnterFailCode, "host=${room.hostName} switch=$isSwitch")
        onRoomEnterFailed?.invoke(room, lastError ?: "enter failed", roomEnterFailCode, isSwitch)
        onError?.invoke(lastError ?: "enter failed")
        // 6018 equals ROOM_KICKED_CODE. On a switch both closeRoomAfterError (from
        // handleEnterFailure) and skipRoomAfterKick run, in that order.
        if (roomEnterFailCode == 6018 && isSwitch) {
            withContext(Dispatchers.Main) {
                skipRoomAfterKick(room, roomEnterFailCode)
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
        // The resync before this call suspends on Main, so the generation and pager are checked
        // once more before state changes.
        if (!isEnterStillCurrent(gen, room.roomId)) {
            dropStaleEnter(gen, room.roomId, "before_apply_resync")
            return
        }
        // streamingAtEnter is measured now rather than passed in, so covers are dropped only when
        // the target stream actually plays after resync.
        val playbackReady = player.isStreamReadyFor(room.roomId)
        commitRoomEnterState(
            room = room,
            session = session,
            isSwitch = isSwitch,
            rtcOk = upgradedInPlace,
            streamingAtEnter = playbackReady,
        )
        feed.auditVideo(
            "coord_enter_ok",
            room.roomId,
            session.roomId,
            "switch=$isSwitch upgradedInPlace=$upgradedInPlace",
        )
        FeedAcceptTrace.coordinatorEnter(session.roomId, isSwitch, upgradedInPlace)
        FeedAcceptTrace.roomSwitch(
            phase = "coord_enter_ok",
            index = feed.currentPagerIndex(),
            targetRoomId = room.roomId,
            sessionRoomId = session.roomId,
            rtcRoomId = SdkRuntime.rtc.currentRoomId ?: "",
            generation = gen,
            listSummary = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), feed.currentPagerIndex()),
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
        // A stale failure returns before any state changes, so it cannot overwrite the state of a
        // newer enter.
        if (!isEnterStillCurrent(gen, room.roomId)) {
            dropStaleEnter(gen, room.roomId, "failure")
            return null
        }
        // The ticket of the failed room is cancelled and forgotten so that no IM join remains
        // pending for it.
        SdkRuntime.cancelRoomIntent(room.roomId)
        activeImIntent = null
        lastRoom = room
        // A failure still leaves ROOM mode with the ERROR overlay and no session; isAlreadyInRoom
        // then returns false, so a retry of the same room is allowed.
        mode = LiveContainerMode.ROOM
        overlay = LiveOverlayState.ERROR
        lastError = e.message ?: "enter failed"
        session = null
        // 失败也保持封面
        onKeepCovers?.invoke(true)
        // Exceptions other than RoomEnterException, such as a missing data object, report -1.
        val roomEnterFailCode = (e as? RoomEnterException)?.code ?: -1
        // 6002 / 6018：记录并在主线程处理
        if (roomEnterFailCode == 6002 || roomEnterFailCode == 6018) {
            // 6002 equals ROOM_NOT_LIVE_CODE and 6018 equals ROOM_KICKED_CODE; both close the room
            // on Main before the code is returned.
            FeedAcceptTrace.roomClosedFlow("enter_post_fail", room.roomId, roomEnterFailCode, "msg=${lastError ?: ""} switch=$isSwitch")
            withContext(Dispatchers.Main) {
                closeRoomAfterError(room, roomEnterFailCode)
            }
        }
        return roomEnterFailCode
    }

    private fun canStartEnter(roomId: String, isSwitch: Boolean): Boolean {
        // Throws if the SDK config is missing; all public enter entry points call this first, so
        // they all throw in that state.
        val config = SdkRuntime.liveConfig
            ?: throw IllegalStateException("LiveSDK is not initialized")
        // With seamless enter disabled the error is posted to the main scope rather than invoked
        // inline, and false is returned at once.
        if (!config.seamlessEnter) {
            SdkRuntime.mainScope.launch { onError?.invoke("seamlessEnter disabled") }
            return false
        }
        // Switches skip this test so that a pager settle can re-enter a room whose page needs a
        // fresh session.
        if (!isSwitch && isAlreadyInRoom(roomId)) {
            LiveLog.info(TAG, "enterRoom ignored — already in room=$roomId")
            FeedAcceptTrace.coordinatorEnterDropped(roomId, "already_in_room")
            return false
        }
        return true
    }

    /**
     * Called only after the last staleness check; it sets state, aligns the pager, emits one
     * snapshot, then notifies the page and updates covers, in that order.
     */
    private fun commitRoomEnterState(
        room: LiveFeedRoom,
        session: LiveEnterSession,
        isSwitch: Boolean,
        rtcOk: Boolean,
        streamingAtEnter: Boolean
    ) {
        // State is written before snapToRoom and the callbacks, so page handlers that read
        // snapshot() see ROOM and LIVE_ROOM.
        lastRtcUpgradedInPlace = rtcOk
        lastRoom = room
        this.session = session
        mode = LiveContainerMode.ROOM
        overlay = LiveOverlayState.LIVE_ROOM
        lastError = null
        // Moves the pager only if it is showing another room, which happens when the enter came
        // from an id lookup rather than the pager.
        if (feed.currentRoomOrNull()?.roomId != room.roomId) {
            feed.snapToRoom(room.roomId)
        }
        feed.setRoomSwipeEnabled(true)
        emitSnapshot()
        // A switch updates the open room page; any other enter opens it.
        if (isSwitch) {
            onUpdateRoomPage?.invoke(room, session)
        } else {
            onOpenRoomPage?.invoke(room, session)
        }
        // Covers are handled last, after the page callback has run.
        finalizeEnterCovers(room, streamingAtEnter)
    }

    /**
     * Logs and traces only; it changes no state, since by the time it runs a newer claim or an
     * exit owns that state.
     */
    internal fun dropStaleEnter(gen: Int, roomId: String, stage: String) {
        LiveLog.info(TAG, "drop stale enter gen=$gen room=$roomId stage=$stage pager=${feed.currentRoomOrNull()?.roomId}")
        FeedAcceptTrace.coordinatorEnterDropped(roomId, stage)
        FeedAcceptTrace.roomSwitch(
            "coord_enter_stale", feed.currentPagerIndex(), roomId,
            sessionRoomId = session?.roomId.orEmpty(),
            rtcRoomId = SdkRuntime.rtc.currentRoomId.orEmpty(),
            generation = gen,
            listSummary = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), feed.currentPagerIndex()),
            extra = "stage=$stage pager=${feed.currentRoomOrNull()?.roomId.orEmpty()}"
        )
    }

    /**
     * All four conditions must hold; after a failure overlay is ERROR and session is null, so the
     * room counts as not entered.
     */
    private fun isAlreadyInRoom(roomId: String): Boolean {
        return mode == LiveContainerMode.ROOM &&
            lastRoom?.roomId == roomId &&
            session != null &&
            overlay == LiveOverlayState.LIVE_ROOM
    }

    /** 代数未变且 pager 仍停在该房（或无当前房）时本次进房仍有效。 */
    internal fun isEnterStillCurrent(gen: Int, roomId: String): Boolean {
        // A different generation always wins over a pager match.
        if (gen != switchGeneration.get()) {
            return false
        }
        // With no current pager room only the generation counts, so enters by id still proceed
        // when the pool is empty.
        val currentRoomId = feed.currentRoomOrNull()?.roomId ?: return true
        return currentRoomId == roomId
    }

    /**
     * With a playing stream the covers are dropped and the video revealed; otherwise covers stay
     * and are refreshed for that room.
     */
    private fun finalizeEnterCovers(room: LiveFeedRoom, streamingAtEnter: Boolean) {
        if (streamingAtEnter) {
            onKeepCovers?.invoke(false)
            feed.revealVideoForRoom(room.roomId)
        } else {
            onKeepCovers?.invoke(true)
            feed.updateCoversForRoom(room.roomId)
        }
    }

    /**
     * Blocking network call; callers run it inside Dispatchers.IO. A non-zero code throws
     * RoomEnterException, while a missing data object returns null, which callers turn into a
     * generic error.
     */
    internal fun fetchEnterSession(room: LiveFeedRoom): LiveEnterSession? {
        val resp = SdkRuntime.auth.authRequest("POST", "/room/api/v1/rooms/${room.roomId}/enter")
        // A response without a code reads as -1 and is treated as a failure.
        val code = resp.optInt("code", -1)
        if (code != 0) {
            val message = resp.optString("message").ifBlank { "enter failed code=$code" }
            // Only the not-live code is traced here; every non-zero code still throws below.
            if (code == ROOM_NOT_LIVE_CODE) {
                FeedAcceptTrace.roomClosedFlow("enter_api_reject", room.roomId, code, "msg=$message")
            }
            throw RoomEnterException(code, message)
        }
        val data = resp.optJSONObject("data") ?: return null
        // room_id is used only when positive; otherwise the feed room's id is kept. For example 0
        // or an absent key yields room.roomId.
        val roomId = data.optLong("room_id", 0L).takeIf { it > 0L }?.toString() ?: room.roomId
        // Blank RTC channel and token fall back to the values already stored on the feed room.
        val rtcChannel = data.optString("rtc_channel").ifBlank { room.rtcChannel }
        val rtcToken = data.optString("rtc_token").ifBlank { room.rtcToken }
        val rtcTokenUid = data.optInt("rtc_token_uid", room.rtcUid)
        // rtc_host_uid is tried first, then host_rtc_uid; a value of zero or below in either
        // counts as missing, and the result is 0 if both are.
        val hostUid = agoraUidOrZero(data, "rtc_host_uid").takeIf { it > 0 }
            ?: agoraUidOrZero(data, "host_rtc_uid").takeIf { it > 0 }
            ?: 0
        // Group id order: im_group_id, then im_channel, then the resolved room id.
        val imGroupId = data.optString("im_group_id").ifBlank {
            data.optString("im_channel").ifBlank { roomId }
        }
        val im = data.optJSONObject("im")
        val sessionId = data.optLong("session_id", 0L)
        // IM 凭据字段名兼容多种写法，依次回退到 im 子对象
        val imAppKey = data.optString("im_app_key").ifBlank {
            data.optString("appkey").ifBlank {
                data.optString("app_key").ifBlank {
                    (im?.optString("appkey") ?: "").ifBlank { im?.optString("app_key") ?: "" }
                }
            }
        }
        // opt plus toString accepts numeric or string ids; JSON null prints as "null" and is
        // filtered out so the next key is tried.
        val imUserId = (data.opt("im_user_id")?.toString()?.takeIf { it != "null" } ?: "")
            .ifBlank { data.opt("userId")?.toString()?.takeIf { it != "null" } ?: "" }
            .ifBlank { data.opt("user_id")?.toString()?.takeIf { it != "null" } ?: "" }
            .ifBlank { im?.opt("userId")?.toString()?.takeIf { it != "null" } ?: "" }
            .ifBlank { im?.opt("user_id")?.toString()?.takeIf { it != "null" } ?: "" }
        val imToken = data.optString("im_token").ifBlank { im?.optString("token") ?: "" }
        val tokenExpireAt = data.optLong("token_expire_at", 0L)
        val onlineCount = data.optInt("online_count", 0)
        val playbackSessionId = data.optLong("playback_session_id", 0L)
        // optJSONObject returns null for an absent or non-object value, so fromJson receives null
        // in those cases.
        val liveAccess = LiveAccessState.fromJson(data.optJSONObject("live_access"))
        // Resolved only when the key exists with a non-null value; an absent key leaves the media
        // gate untouched later.
        val liveAccessResolved = data.has("live_access") && !data.isNull("live_access")
        return LiveEnterSession(
            roomId, sessionId, rtcChannel, rtcToken, rtcTokenUid, hostUid, imGroupId, imAppKey, imUserId,
            imToken, tokenExpireAt, onlineCount, playbackSessionId, liveAccess, liveAccessResolved
        )
    }

    /**
     * Media is gated only when the server resolved access; otherwise a warning is logged and the
     * current gate stays as it is.
     */
    private suspend fun applyLiveAccessMediaGate(roomId: String, state: LiveAccessState, resolved: Boolean) {
        if (!resolved) {
            LiveLog.warn(TAG, "ROOM access media gate unresolved room=$roomId", null)
            return
        }
        // The two-argument overload applies the gate on Main; the log afterwards records whether
        // the final decision blocks media.
        withContext(Dispatchers.Main) {
            applyLiveAccessMediaGate(state, roomId)
        }
        LiveLog.info(TAG, "ROOM access media gate room=$roomId blocked=${!state.finalAllowed} action=${state.nextAction}")
    }

    /**
     * A failed or missing join only logs a warning; it never fails the enter, so a room can commit
     * without IM.
     */
    internal suspend fun joinIm(session: LiveEnterSession, myGen: Int, roomId: String, ticket: RoomIntentTicket?) {
        // An empty IM channel falls back to the session's room id.
        val channel = session.imChannel.ifBlank { session.roomId }
        // Without a ticket (session-only entry) no IM join is requested.
        val joined = ticket != null && SdkRuntime.retryRoomJoin(
            ticket, session.imAppKey, session.imUserId, session.imToken,
            session.tokenExpireAt.toInt(), channel
        ) { isEnterStillCurrent(myGen, roomId) }
        // Covers both the session-only case with no ticket and a retry that ended without joining.
        if (!joined) {
            LiveLog.warn(TAG, "IM join pending — waiting for credentials room=${session.roomId}", null)
        }
    }

    internal fun leaveRoomCapabilitiesOnly() {
        // Room-mode capabilities (the gift player) are released; RTC and IM are left to the
        // callers. Errors are swallowed. The stop is posted to the gift handler, so it runs after
        // this returns.
        runCatching {
            val gift = SdkRuntime.gift
            gift.mainHandler.post(GiftTask(gift, 2))
        }
    }

    /** RTC 与 IM 并行；进房已过期时返回 null。 */
    private suspend fun runRtcAndImParallel(
        session: LiveEnterSession,
        myGen: Int,
        roomId: String,
        ticket: RoomIntentTicket?,
        rtcJob: suspend () -> Boolean
    ): Boolean? = coroutineScope {
        // IM starts as a child of this scope while the RTC work runs on the calling coroutine; an
        // exception in either cancels the other and propagates out of coroutineScope.
        val imJob = async { joinIm(session, myGen, roomId, ticket) }
        val rtcOk = rtcJob()
        // The result waits for IM as well, so the commit never happens while the join is still in
        // flight.
        imJob.await()
        // The generation is checked after both finish; a stale enter yields null even if RTC
        // succeeded.
        if (isEnterStillCurrent(myGen, roomId)) rtcOk else null
    }

    /**
     * Enters a room whose primary stream is already playing: no player stop and no RTC upgrade,
     * only the session fetch, IM join, media gate and commit. Exceptions are not caught here; they
     * propagate to the caller.
     */
    private suspend fun enterRoomSessionOnly(
        room: LiveFeedRoom,
        myGen: Int,
        isSwitch: Boolean,
        activeImIntent: RoomIntentTicket?
    ) {
        LiveLog.info(TAG, "enterRoom sessionOnly room=${room.roomId} switch=$isSwitch gen=$myGen")
        // Readiness is sampled before the capabilities are released and is later used in the RTC
        // step and the audit line.
        val streamReady = player.isPrimaryReadyForEnter(room)
        // Only room capabilities are released; the playing stream is kept, which is the point of
        // this path.
        leaveRoomCapabilitiesOnly()

        if (!isEnterStillCurrent(myGen, room.roomId)) {
            dropStaleEnter(myGen, room.roomId, "session_only_before_fetch")
            return
        }

        val session = withContext(Dispatchers.IO) {
            runCatching { SdkRuntime.auth.login(null) }
            fetchEnterSession(room) ?: error("enter room failed")
        }

        if (!isEnterStillCurrent(myGen, room.roomId)) {
            dropStaleEnter(myGen, room.roomId, "session_only_after_fetch")
            return
        }

        // The RTC step only reads stream readiness; its result is ignored, and a null return means
        // the enter went stale.
        runRtcAndImParallel(
            session = session,
            myGen = myGen,
            roomId = room.roomId,
            ticket = activeImIntent,
            rtcJob = { streamReady || player.isPrimaryReadyForEnter(room) }
        ) ?: return

        if (!isEnterStillCurrent(myGen, room.roomId)) {
            dropStaleEnter(myGen, room.roomId, "session_only_before_apply")
            return
        }
        applyLiveAccessMediaGate(
            room.roomId,
            session.liveAccess,
            session.liveAccessResolved
        )
        // Covers are refreshed on Main before the final check; the commit below decides whether
        // they are dropped.
        withContext(Dispatchers.Main) { feed.updateCoversForRoom(room.roomId) }

        if (!isEnterStillCurrent(myGen, room.roomId)) {
            dropStaleEnter(myGen, room.roomId, "session_only_resync")
            return
        }

        // rtcOk is always true on this path, and streamingAtEnter is sampled again at commit time.
        commitRoomEnterState(room, session, isSwitch, true, streamingAtEnter = player.isPrimaryReadyForEnter(room))
        feed.auditVideo(
            "coord_session_only_ok", room.roomId, session.roomId,
            "switch=$isSwitch streamingAtEnter=$streamReady"
        )
        FeedAcceptTrace.coordinatorEnter(session.roomId, isSwitch, true)
        LiveLog.info(TAG, "ROOM sessionOnly ready room=${session.roomId} switch=$isSwitch gen=$myGen")
    }

    /**
     * Ignored when already in FEED mode; cancelPendingEntry forces the same cleanup even from
     * FEED.
     */
    fun exitToFeed(keepPlayback: Boolean = true, roomClosed: Boolean = false) {
        exitToFeedInternal(keepPlayback = keepPlayback, roomClosed = roomClosed, force = false)
    }

    internal fun cancelPendingEntry() {
        exitToFeedInternal(keepPlayback = true, roomClosed = false, force = true)
    }

    private fun exitToFeedInternal(keepPlayback: Boolean, roomClosed: Boolean, force: Boolean) {
        // force skips this test so that an enter started from the feed can be cancelled before it
        // commits.
        if (mode == LiveContainerMode.FEED && !force) {
            LiveLog.info(TAG, "exitToFeed ignored — already FEED")
            return
        }
        // The room to cancel comes from the last entered room, else the pager room, else an empty
        // id.
        val leavingRoomId = lastRoom?.roomId ?: feed.currentRoomOrNull()?.roomId.orEmpty()
        SdkRuntime.cancelRoomIntent(leavingRoomId)
        activeImIntent = null
        // The bump makes every in-flight enter stale at its next check, including one already past
        // its cancellation point.
        switchGeneration.incrementAndGet()
        roomLookupJob?.cancel()
        roomLookupJob = null
        enterJob?.cancel()
        pagerSettleEnterJob?.cancel()
        // Only the cancellations run synchronously. State reset, playback and callbacks are
        // posted to the main scope (ExitToFeedInternal.kt).
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            exitToFeedInternal(roomClosed = roomClosed, keepPlayback = keepPlayback)
        }
    }

    /** The first exit's reset on Main, kept as it stood; exits run ExitToFeedInternal.kt instead. */
    private fun exitToFeedReset(showFeed: Boolean, restoreRecommend: Boolean) {
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            leaveRoomCapabilitiesOnly()
            session = null
            mode = LiveContainerMode.FEED
            overlay = LiveOverlayState.FEED_PREVIEW
            lastError = null
            onKeepCovers?.invoke(true)
            if (restoreRecommend) {
                feed.restoreRecommendNav()
                onReturnToFeedPage?.invoke()
            }
            emitSnapshot()
            if (!showFeed) {
                LiveLog.info(TAG, "exit without feed UI")
            }
        }
    }

    /**
     * Synchronous teardown on the calling thread: it cancels like exit but resets state inline,
     * and it neither emits a snapshot nor invokes any page callback.
     */
    fun detach() {
        val leavingRoomId = lastRoom?.roomId ?: feed.currentRoomOrNull()?.roomId.orEmpty()
        SdkRuntime.cancelRoomIntent(leavingRoomId)
        activeImIntent = null
        switchGeneration.incrementAndGet()
        roomLookupJob?.cancel()
        roomLookupJob = null
        enterJob?.cancel()
        enterJob = null
        pagerSettleEnterJob?.cancel()
        pagerSettleEnterJob = null
        // Only the gift stop is posted; every field below is reset before it runs.
        leaveRoomCapabilitiesOnly()
        mode = LiveContainerMode.FEED
        feed.clearEntitlementLoading()
        overlay = LiveOverlayState.FEED_PREVIEW
        session = null
        lastError = null
    }

    fun modeOrNull(): LiveContainerMode? {
        return mode
    }

    /**
     * Ignored outside ROOM mode. A settle on the current room with no error only drops covers; any
     * other settle re-enters as a switch, either at once or after a debounce when no stream plays
     * yet.
     */
    fun onPagerSettled(room: LiveFeedRoom) {
        if (mode != LiveContainerMode.ROOM) return
        val pagerIndex = feed.currentPagerIndex()
        FeedAcceptTrace.roomSwitch(
            "coord_pager_settled", pagerIndex, room.roomId,
            sessionRoomId = session?.roomId.orEmpty(),
            rtcRoomId = SdkRuntime.rtc.currentRoomId.orEmpty(),
            listSummary = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), pagerIndex),
            extra = "last=${lastRoom?.roomId.orEmpty()} streamSettled=${feed.isStreamSettledOn(room)}" +
                " primaryReady=${player.isPrimaryReadyForEnter(room)}"
        )
        feed.auditVideo(
            "coord_pager_settled", room.roomId, session?.roomId.orEmpty(),
            "streamSettled=${feed.isStreamSettledOn(room)} primaryReadyOnTarget=${player.isPrimaryReadyForEnter(room)}" +
                " last=${lastRoom?.roomId.orEmpty()}"
        )
        // Decides whether a settle on the same room must re-enter anyway to restore IM; its inputs
        // include the room the active ticket belongs to.
        val restoreIm = shouldRestoreImAfterSameRoomSettle(
            lastRoom?.roomId,
            room.roomId,
            overlay == LiveOverlayState.ERROR,
            activeImIntent?.businessRoomId
        )
        // 同房且无错误、无需恢复 IM：只撤封面
        if (lastRoom?.roomId == room.roomId && overlay != LiveOverlayState.ERROR && !restoreIm) {
            onKeepCovers?.invoke(false)
            return
        }
        if (restoreIm) {
            LiveLog.info(TAG, "same-room settle restoring IM room=${room.roomId}")
        }
        // Any earlier debounced enter is cancelled, so only the latest settled room can enter.
        pagerSettleEnterJob?.cancel()
        // The debounce applies only when neither the feed stream has settled nor the primary
        // stream is ready on this room.
        if (!feed.isStreamSettledOn(room) && !player.isPrimaryReadyForEnter(room)) {
            FeedAcceptTrace.roomClosedFlow(
                "pager_settled_no_stream", room.roomId,
                extra = "hasCred=${room.hasPreviewCredentials} last=${lastRoom?.roomId.orEmpty()}"
            )
            // 无流时去抖后再进房，期间 pager 移走则放弃
            pagerSettleEnterJob = SdkRuntime.mainScope.launch {
                // Example: settling on B starts a 150 ms wait; if the pager shows C when it ends,
                // B is dropped and C's own settle drives the enter.
                delay(ROOM_PAGER_SETTLE_DEBOUNCE_MS)
                if (feed.currentRoomOrNull()?.roomId != room.roomId) {
                    FeedAcceptTrace.coordinatorEnterDropped(room.roomId, "pager_moved")
                    LiveLog.info(TAG, "drop debounced settle room=${room.roomId} pager moved")
                    return@launch
                }
                FeedAcceptTrace.roomClosedFlow(
                    "debounced_enter", room.roomId,
                    extra = "hasCred=${room.hasPreviewCredentials} debounceMs=$ROOM_PAGER_SETTLE_DEBOUNCE_MS"
                )
                // Entered as a switch with streamingAtEnter false, which claimAndEnter passes on
                // as allowInPlaceRtc false.
                enterRoom(room, true, false)
            }
            return
        }
        // With a stream present the enter starts at once, with allowInPlaceRtc true.
        enterRoom(room, true, true)
    }

    fun restoreRecommendFeed() {
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            feed.restoreRecommendNav()
        }
    }

    /**
     * Ignored outside ROOM mode; the pager move itself later arrives back through onPagerSettled.
     */
    fun switchByDelta(delta: Int) {
        if (mode != LiveContainerMode.ROOM) return
        feed.moveByDelta(delta)
    }

    fun setEntitlementLoading(roomId: String, requestId: String, loading: Boolean) {
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            feed.setEntitlementLoading(roomId, requestId, loading)
            emitSnapshot()
        }
    }

    fun setGlobalLiveAccess(accessMode: String, enabled: Boolean) {
        feed.setGlobalLiveAccess(accessMode, enabled)
    }

    fun setRoomLiveAccess(roomId: String, enabled: Boolean) {
        // A blank id targets the room reported by snapshot(): the session room, else the last
        // room, else the pager room, else an empty id.
        val rid = roomId.ifBlank { snapshot().roomId }
        feed.setRoomLiveAccess(rid, enabled)
    }

    fun snapshot(): LiveContainerSnapshot {
        // The same fallback chain feeds setRoomLiveAccess when it is given a blank id.
        val sid = session?.roomId
            ?: lastRoom?.roomId
            ?: feed.currentRoomOrNull()?.roomId.orEmpty()
        // Room capabilities are reported only in ROOM mode without an error overlay, so a failed
        // enter reports feed capabilities.
        val caps = if (mode == LiveContainerMode.ROOM && overlay != LiveOverlayState.ERROR) {
            LiveRoomCapabilities.ROOM
        } else {
            LiveRoomCapabilities.FEED
        }
        return LiveContainerSnapshot(
            mode = mode,
            overlay = overlay,
            roomId = sid,
            playing = SdkRuntime.rtc.engineReady,
            capabilities = caps,
            session = session,
            rtcUpgradedInPlace = lastRtcUpgradedInPlace,
            errorMessage = lastError,
            switchGeneration = switchGeneration.get(),
            feedNavContext = feed.navContext().bridgeName()
        )
    }

    /**
     * Builds a fresh snapshot on each call; nothing is emitted when no listener is set.
     */
    internal fun emitSnapshot() {
        onSnapshot?.invoke(snapshot())
    }

    companion object {
        /**
         * Failure codes compared by the failure paths; the same two values also appear as literals
         * there.
         */
        const val ROOM_KICKED_CODE = 6018
        const val ROOM_NOT_LIVE_CODE = 6002
        private const val TAG = "LiveRoomCoord"
        private const val ROOM_PAGER_SETTLE_DEBOUNCE_MS = 150L

        /**
         * Reads a uid that may arrive as a number or a numeric string and keeps it only within
         * 0..Int.MAX_VALUE; anything else, including absent or null keys, gives 0. Examples:
         * "12345" gives 12345, 3000000000L gives 0, 42.9 gives 42.
         */
        private fun agoraUidOrZero(data: JSONObject, key: String): Int {
            // has() and isNull() are checked before opt so that JSON null is never treated as a
            // value.
            if (!data.has(key) || data.isNull(key)) return 0
            val value = data.opt(key) ?: return 0
            return when (value) {
                is Int -> value
                is Long -> if (value in 0..Int.MAX_VALUE.toLong()) value.toInt() else 0
                is Number -> value.toLong().let { if (it in 0..Int.MAX_VALUE) it.toInt() else 0 }
                is String -> value.toLongOrNull()?.let { if (it in 0..Int.MAX_VALUE) it.toInt() else 0 } ?: 0
                else -> 0
            }
        }
    }
}
