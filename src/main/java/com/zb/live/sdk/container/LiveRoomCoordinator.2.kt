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
import app.logging.liveLogInfo
import app.logging.liveLogWarn

/**
 * 直播容器协调入口 — 进房/切房/退房。
 */
class LiveRoomCoordinator(
    private val feed: LiveFeedController,
    private val player: LivePlayerController
) {
    @Volatile private var mode: LiveContainerMode = LiveContainerMode.FEED
    @Volatile private var overlay: LiveOverlayState = LiveOverlayState.FEED_PREVIEW
    @Volatile private var session: LiveEnterSession? = null
    @Volatile private var lastRoom: LiveFeedRoom? = null
    /** 最近一次进房是否为 RTC 就地升级。 */
    @Volatile private var lastRtcUpgradedInPlace: Boolean = false
    @Volatile private var lastError: String? = null
    private val switchGeneration = AtomicInteger(0)
    private var enterJob: Job? = null
    private var pagerSettleEnterJob: Job? = null
    private var roomLookupJob: Job? = null

    var onSnapshot: ((LiveContainerSnapshot) -> Unit)? = null
    var onPrepareRoomEnter: (() -> Unit)? = null
    var onOpenRoomPage: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onUpdateRoomPage: ((LiveFeedRoom, LiveEnterSession) -> Unit)? = null
    var onReturnToFeedPage: (() -> Unit)? = null

    var onKeepCovers: ((Boolean) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onRoomEnterFailed: ((Int?, String, String?) -> Unit)? = null

    /** 当前进房会话的 IM ticket，退房时取消。 */
    @Volatile
    private var activeImIntent: RoomIntentTicket? = null

    /** 写入房间池（主线程）。 */
    fun applyFeedPool(
        roomId: String,
        feedContext: FeedNavContext,
        rooms: List<LiveFeedRoom>,
        page: Int = 1,
        hasMore: Boolean = false
    ) {
        // The pool is applied asynchronously, after this returns.
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            feed.applyRoomPool(rooms, roomId, feedContext, true, page, hasMore)
        }
    }

    fun enterCurrentFeedRoom() {
        SdkRuntime.mainScope.launch {
            val room = feed.currentRoomOrNull()
            if (room == null) {
                onError?.invoke("no current feed room")
                return@launch
            }
            if (isAlreadyInRoom(room.roomId)) {
                liveLogInfo(TAG, "enterCurrentFeedRoom ignored — already in ${room.roomId}")
                return@launch
            }
            enterRoom(room, isSwitch = false)
        }
    }

    fun enterRoom(room: LiveFeedRoom, isSwitch: Boolean = false, streamingAtEnter: Boolean = true) {
        if (!canStartEnter(room.roomId, isSwitch)) {
            return
        }
        // A new IM ticket is created for each enter that passes the checks.
        enterRoomClaimed(room, isSwitch, streamingAtEnter, SdkRuntime.createRoomTicket(room.roomId))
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
        if (!canStartEnter(roomId, mode == LiveContainerMode.ROOM)) {
            return
        }
        // 仅会话模式下不申请 IM ticket
        val ticket = if (sessionOnly) null else SdkRuntime.createRoomTicket(roomId)
        roomLookupJob?.cancel()
        // The generation is captured before the pool is applied. If an exit or another enter bumps
        // it meanwhile, this lookup gives up without entering.
        val gen = switchGeneration.get()
        roomLookupJob = SdkRuntime.mainScope.launch {
            if (context != null && list != null) {
                feed.applyRoomPool(list, roomId, context, true, page, hasMore)
            }
            if (gen != switchGeneration.get()) {
                return@launch
            }
            // The room is chosen in this order: the pager's current room if its id matches, then
            // the list entry with that id, then list[initialIndex]. If none is found, nothing is
            // entered and no error is reported.
            val room = feed.currentRoomOrNull()?.takeIf { it.roomId == roomId }
                ?: list?.firstOrNull { it.roomId == roomId }
                ?: list?.getOrNull(initialIndex)
                ?: return@launch
            if (sessionOnly) {
                // Session-only entry claims its own generation here because it does not go through
                // enterRoomClaimed.
                enterRoomSessionOnly(room, switchGeneration.incrementAndGet(), mode == LiveContainerMode.ROOM, ticket)
            } else {
                enterRoomClaimed(room, mode == LiveContainerMode.ROOM, true, ticket)
            }
        }
    }

    private fun enterRoomClaimed(
        room: LiveFeedRoom,
        isSwitch: Boolean,
        streamingAtEnter: Boolean,
        activeImIntent: RoomIntentTicket?
    ) {
        // The ticket is stored before the job starts so an exit can cancel it while the enter is
        // in flight.
        this.activeImIntent = activeImIntent
        // Claiming a new generation first makes every earlier in-flight enter fail
        // isEnterStillCurrent, even one whose cancellation below lands late.
        val myGen = switchGeneration.incrementAndGet()
        enterJob?.cancel()
        lastError = null
        enterJob = SdkRuntime.mainScope.launch {
            try {
                if (!isEnterStillCurrent(myGen, room.roomId)) {
                    dropStaleEnter(myGen, room.roomId, "claim_superseded")
                    return@launch
                }

                liveLogInfo(TAG, "enterRoom room=${room.roomId} switch=${isSwitch} gen=$myGen")

                val session = withContext(Dispatchers.IO) {
                    // A token refresh failure is swallowed, and the fetch goes ahead with whatever
                    // token is present.
                    runCatching { SdkRuntime.api.ensureToken(null) }
                    // A missing "data" object turns into an IllegalStateException. It reaches the
                    // generic handler with a null code.
                    fetchEnterSession(room) ?: error("enter room failed")
                }

                if (!isEnterStillCurrent(myGen, room.roomId)) {
                    dropStaleEnter(myGen, room.roomId, "after_fetch")
                    return@launch
                }

                // On this path the RTC step just yields isSwitch, so rtcOk, and later
                // lastRtcUpgradedInPlace, equals isSwitch.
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
                liveLogWarn(TAG, "enter failed", e)
                lastError = e.message
                // 进房失败不改 mode；仅在 ROOM 内切到错误浮层
                if (e is RoomEnterException && mode == LiveContainerMode.ROOM) {
                    overlay = LiveOverlayState.ERROR
                }
                onKeepCovers?.invoke(true)
                val code = if (e is RoomEnterException) e.code else null
                onRoomEnterFailed?.invoke(code, room.roomId, e.message)
                onError?.invoke(e.message ?: "enter room failed")
                emitSnapshot()
            }
        }
    }

    /**
     * An uninitialized SDK throws here instead of returning false.
     */
    private fun canStartEnter(roomId: String, isSwitch: Boolean): Boolean {
        val config = SdkRuntime.liveConfig
            ?: throw IllegalStateException("LiveSDK is not initialized")
        if (!config.seamlessEnter) {
            // The error is delivered later on the main scope, after this has already returned
            // false.
            SdkRuntime.mainScope.launch { onError?.invoke("seamlessEnter disabled") }
            return false
        }
        // Switches skip the already-in-room check, so the pager can re-enter the same room, for
        // example to recover from ERROR.
        if (!isSwitch && isAlreadyInRoom(roomId)) {
            liveLogInfo(TAG, "enterRoom ignored — already in room=$roomId")
            FeedAcceptTrace.coordinatorEnterDropped(roomId, "already_in_room")
            return false
        }
        return true
    }

    private fun commitRoomEnterState(
        room: LiveFeedRoom,
        session: LiveEnterSession,
        isSwitch: Boolean,
        rtcOk: Boolean,
        streamingAtEnter: Boolean
    ) {
        // All state is set before emitSnapshot so observers see ROOM with the new session. The
        // page callbacks and covers follow the snapshot.
        lastRtcUpgradedInPlace = rtcOk
        lastRoom = room
        this.session = session
        mode = LiveContainerMode.ROOM
        overlay = LiveOverlayState.LIVE_ROOM
        lastError = null
        // The pager is snapped only when it sits elsewhere, so an enter started from the pager
        // does not move it.
        if (feed.currentRoomOrNull()?.roomId != room.roomId) {
            feed.snapToRoom(room.roomId)
        }
        feed.setRoomSwipeEnabled(true)
        emitSnapshot()
        if (isSwitch) {
            onUpdateRoomPage?.invoke(room, session)
        } else {
            onOpenRoomPage?.invoke(room, session)
        }
        finalizeEnterCovers(room, streamingAtEnter)
    }

    private fun dropStaleEnter(gen: Int, roomId: String, stage: String) {
        liveLogInfo(TAG, "drop stale enter gen=$gen room=$roomId stage=$stage pager=${feed.currentRoomOrNull()?.roomId}")
        FeedAcceptTrace.coordinatorEnterDropped(roomId, stage)
        FeedAcceptTrace.roomSwitch(
            "coord_enter_stale", feed.currentPagerIndex(), roomId,
            roomIdOnWire = session?.roomId.orEmpty(),
            activeOnWire = SdkRuntime.rtc.activeBusinessRoomId.orEmpty(),
            gen = gen,
            snapshot = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), feed.currentPagerIndex()),
            detail = "stage=$stage pager=${feed.currentRoomOrNull()?.roomId.orEmpty()}"
        )
    }

    /**
     * All four conditions must hold. An ERROR overlay or a missing session therefore lets the same
     * room be entered again.
     */
    private fun isAlreadyInRoom(roomId: String): Boolean {
        return mode == LiveContainerMode.ROOM &&
            lastRoom?.roomId == roomId &&
            session != null &&
            overlay == LiveOverlayState.LIVE_ROOM
    }

    /** 代数未变且 pager 仍停在该房（或无当前房）时本次进房仍有效。 */
    private fun isEnterStillCurrent(gen: Int, roomId: String): Boolean {
        if (gen != switchGeneration.get()) {
            return false
        }
        // With no current pager room, the enter counts as current and only the generation decides.
        val currentRoomId = feed.currentRoomOrNull()?.roomId ?: return true
        return currentRoomId == roomId
    }

    private fun finalizeEnterCovers(room: LiveFeedRoom, streamingAtEnter: Boolean) {
        if (streamingAtEnter) {
            onKeepCovers?.invoke(false)
            feed.revealVideoForRoom(room.roomId)
        } else {
            onKeepCovers?.invoke(true)
            feed.syncCoversForRoomId(room.roomId)
        }
    }

    private fun fetchEnterSession(room: LiveFeedRoom): LiveEnterSession? {
        val resp = SdkRuntime.api.request("POST", "/room/api/v1/rooms/${room.roomId}/enter", body = JSONObject())
        val code = resp.optInt("code", -1)
        if (code != 0) {
            val message = resp.optString("message").ifBlank { "enter failed code=$code" }
            if (code == ROOM_NOT_LIVE_CODE) {
                FeedAcceptTrace.roomClosedFlow("enter_api_reject", room.roomId, code, "msg=$message")
            }
            throw RoomEnterException(code, message)
        }
        val data = resp.optJSONObject("data") ?: return null
        // A room_id that is missing or not positive falls back to the feed room's id. For example,
        // 0 gives room.roomId.
        val roomId = data.optLong("room_id", 0L).takeIf { it > 0L }?.toString() ?: room.roomId
        val rtcChannel = data.optString("rtc_channel").ifBlank { room.rtcChannel }
        val rtcToken = data.optString("rtc_token").ifBlank { room.rtcToken }
        val rtcTokenUid = data.optInt("rtc_token_uid", room.rtcUid)
        // rtc_host_uid is preferred, then host_rtc_uid. The result is 0 when neither is positive.
        val hostUid = agoraUidOrZero(data, "rtc_host_uid").takeIf { it > 0 }
            ?: agoraUidOrZero(data, "host_rtc_uid").takeIf { it > 0 }
            ?: 0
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
        // Each candidate filters out the literal "null" that a JSON null stringifies to. Numeric
        // ids become decimal strings.
        val imUserId = (data.opt("im_user_id")?.toString()?.takeIf { it != "null" } ?: "")
            .ifBlank { data.opt("userId")?.toString()?.takeIf { it != "null" } ?: "" }
            .ifBlank { data.opt("user_id")?.toString()?.takeIf { it != "null" } ?: "" }
            .ifBlank { im?.opt("userId")?.toString()?.takeIf { it != "null" } ?: "" }
            .ifBlank { im?.opt("user_id")?.toString()?.takeIf { it != "null" } ?: "" }
        val imToken = data.optString("im_token").ifBlank { im?.optString("token") ?: "" }
        val tokenExpireAt = data.optLong("token_expire_at", 0L)
        val onlineCount = data.optInt("online_count", 0)
        val playbackSessionId = data.optLong("playback_session_id", 0L)
        val liveAccess = LiveAccessState.fromJson(data.optJSONObject("live_access"))
        // The gate counts as resolved only when "live_access" is present and not JSON null.
        val liveAccessResolved = data.has("live_access") && !data.isNull("live_access")
        return LiveEnterSession(
            roomId, sessionId, rtcChannel, rtcToken, rtcTokenUid, hostUid, imGroupId, imAppKey, imUserId,
            imToken, tokenExpireAt, onlineCount, playbackSessionId, liveAccess, liveAccessResolved
        )
    }

    private suspend fun applyLiveAccessMediaGate(roomId: String, state: LiveAccessState, resolved: Boolean) {
        // When unresolved, the room's existing access flag is left untouched.
        if (!resolved) {
            liveLogWarn(TAG, "ROOM access media gate unresolved room=$roomId", null)
            return
        }
        withContext(Dispatchers.Main) {
            feed.setRoomLiveAccess(roomId, state.finalAllowed)
        }
        liveLogInfo(TAG, "ROOM access media gate room=$roomId blocked=${!state.finalAllowed} action=${state.nextAction}")
    }

    private suspend fun joinIm(session: LiveEnterSession, myGen: Int, roomId: String, ticket: RoomIntentTicket?) {
        val channel = session.imChannel.ifBlank { session.roomId }
        val joined = SdkRuntime.joinRoomIm(
            ticket, session.imAppKey, session.imUserId, session.imToken,
            session.tokenExpireAt.toInt(), channel
        ) { isEnterStillCurrent(myGen, roomId) }
        // A pending IM join is only logged, and room entry continues without it.
        if (!joined) {
            liveLogWarn(TAG, "IM join pending — waiting for credentials room=${session.roomId}", null)
        }
    }

    private fun leaveRoomCapabilitiesOnly() {
        // Bridge errors are swallowed. The leave is posted to the bridge handler, so it runs after
        // this returns.
        runCatching {
            val bridge = SdkRuntime.capabilityBridge
            bridge.handler.post { bridge.leaveRoom() }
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
        // IM joins concurrently while RTC runs in this coroutine. An exception from joinIm cancels
        // the scope and propagates out of await.
        val imJob = async { joinIm(session, myGen, roomId, ticket) }
        val rtcOk = rtcJob()
        imJob.await()
        // The staleness check runs only after both steps finish, so a result from a superseded
        // enter is discarded as null.
        if (isEnterStillCurrent(myGen, roomId)) rtcOk else null
    }

    private suspend fun enterRoomSessionOnly(
        room: LiveFeedRoom,
        myGen: Int,
        isSwitch: Boolean,
        activeImIntent: RoomIntentTicket?
    ) {
        liveLogInfo(TAG, "enterRoom sessionOnly room=${room.roomId} switch=$isSwitch gen=$myGen")
        // Stream readiness is sampled before capabilities are left. The RTC step re-checks it, and
        // the commit reads it again.
        val streamReady = player.isPrimaryReadyForEnter(room)
        leaveRoomCapabilitiesOnly()

        if (!isEnterStillCurrent(myGen, room.roomId)) {
            dropStaleEnter(myGen, room.roomId, "session_only_before_fetch")
            return
        }

        val session = withContext(Dispatchers.IO) {
            runCatching { SdkRuntime.api.ensureToken(null) }
            fetchEnterSession(room) ?: error("enter room failed")
        }

        if (!isEnterStillCurrent(myGen, room.roomId)) {
            dropStaleEnter(myGen, room.roomId, "session_only_after_fetch")
            return
        }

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
        // Covers are synced before the final staleness check, so a dropped enter may already have
        // synced them.
        withContext(Dispatchers.Main) { feed.syncCoversForRoomId(room.roomId) }

        if (!isEnterStillCurrent(myGen, room.roomId)) {
            dropStaleEnter(myGen, room.roomId, "session_only_resync")
            return
        }

        // rtcOk is always true on this path. streamingAtEnter is read fresh here, while the audit
        // below logs the earlier sample.
        commitRoomEnterState(room, session, isSwitch, true, streamingAtEnter = player.isPrimaryReadyForEnter(room))
        feed.auditVideo(
            "coord_session_only_ok", room.roomId, session.roomId,
            "switch=$isSwitch streamingAtEnter=$streamReady"
        )
        FeedAcceptTrace.coordinatorEnter(session.roomId, isSwitch, true)
        liveLogInfo(TAG, "ROOM sessionOnly ready room=${session.roomId} switch=$isSwitch gen=$myGen")
    }

    fun exitToFeed(showFeed: Boolean = true, restoreRecommend: Boolean = false) {
        exitToFeedInternal(showFeed = showFeed, restoreRecommend = restoreRecommend, force = false)
    }

    internal fun cancelPendingEntry() {
        exitToFeedInternal(showFeed = true, restoreRecommend = false, force = true)
    }

    /**
     * force lets cancelPendingEntry tear down a pending enter while the mode is still FEED.
     */
    private fun exitToFeedInternal(showFeed: Boolean, restoreRecommend: Boolean, force: Boolean) {
        if (mode == LiveContainerMode.FEED && !force) {
            liveLogInfo(TAG, "exitToFeed ignored — already FEED")
            return
        }
        // The leaving id is lastRoom first, then the pager room, then empty. lastRoom is never
        // cleared on exit.
        val leavingRoomId = lastRoom?.roomId ?: feed.currentRoomOrNull()?.roomId.orEmpty()
        SdkRuntime.cancelRoomTicket(leavingRoomId)
        activeImIntent = null
        // The generation is bumped before the jobs are cancelled, so an enter that resumes before
        // its cancellation takes effect still sees itself as stale.
        switchGeneration.incrementAndGet()
        roomLookupJob?.cancel()
        roomLookupJob = null
        enterJob?.cancel()
        pagerSettleEnterJob?.cancel()
        // Only the cancellations run synchronously. State reset and callbacks are posted to the
        // main scope.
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
                liveLogInfo(TAG, "exit without feed UI")
            }
        }
    }

    /**
     * Everything here runs on the caller's thread. No snapshot is emitted, no callbacks fire, and
     * lastRoom is kept.
     */
    fun detach() {
        val leavingRoomId = lastRoom?.roomId ?: feed.currentRoomOrNull()?.roomId.orEmpty()
        SdkRuntime.cancelRoomTicket(leavingRoomId)
        activeImIntent = null
        switchGeneration.incrementAndGet()
        roomLookupJob?.cancel()
        roomLookupJob = null
        enterJob?.cancel()
        enterJob = null
        pagerSettleEnterJob?.cancel()
        pagerSettleEnterJob = null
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

    fun onPagerSettled(room: LiveFeedRoom) {
        // Pager settles are ignored outside ROOM mode.
        if (mode != LiveContainerMode.ROOM) return
        val pagerIndex = feed.currentPagerIndex()
        FeedAcceptTrace.roomSwitch(
            "coord_pager_settled", pagerIndex, room.roomId,
            roomIdOnWire = session?.roomId.orEmpty(),
            activeOnWire = SdkRuntime.rtc.activeBusinessRoomId.orEmpty(),
            snapshot = FeedAcceptTrace.roomListSnapshot(feed.roomIdsSnapshot(), pagerIndex),
            detail = "last=${lastRoom?.roomId.orEmpty()} streamSettled=${feed.isStreamSettledOn(room)}" +
                " primaryReady=${player.isPrimaryReadyForEnter(room)}"
        )
        feed.auditVideo(
            "coord_pager_settled", room.roomId, session?.roomId.orEmpty(),
            "streamSettled=${feed.isStreamSettledOn(room)} primaryReadyOnTarget=${player.isPrimaryReadyForEnter(room)}" +
                " last=${lastRoom?.roomId.orEmpty()}"
        )
        val restoreIm = shouldRestoreImAfterSameRoomSettle(
            lastRoom?.roomId,
            room.roomId,
            overlay == LiveOverlayState.ERROR,
            activeImIntent?.lifecycle
        )
        // 同房且无错误、无需恢复 IM：只撤封面
        if (lastRoom?.roomId == room.roomId && overlay != LiveOverlayState.ERROR && !restoreIm) {
            onKeepCovers?.invoke(false)
            return
        }
        if (restoreIm) {
            liveLogInfo(TAG, "same-room settle restoring IM room=${room.roomId}")
        }
        // A newer settle cancels any pending debounced enter, so only the last settled room is
        // entered.
        pagerSettleEnterJob?.cancel()
        // With no settled stream and no ready primary, entry waits 150 ms and then enters with
        // streamingAtEnter false, keeping covers.
        if (!feed.isStreamSettledOn(room) && !player.isPrimaryReadyForEnter(room)) {
            FeedAcceptTrace.roomClosedFlow(
                "pager_settled_no_stream", room.roomId,
                detail = "hasCred=${room.hasPreviewCredentials} last=${lastRoom?.roomId.orEmpty()}"
            )
            // 无流时去抖后再进房，期间 pager 移走则放弃
            pagerSettleEnterJob = SdkRuntime.mainScope.launch {
                delay(ROOM_PAGER_SETTLE_DEBOUNCE_MS)
                // The enter is abandoned if the pager has moved during the debounce.
                if (feed.currentRoomOrNull()?.roomId != room.roomId) {
                    FeedAcceptTrace.coordinatorEnterDropped(room.roomId, "pager_moved")
                    liveLogInfo(TAG, "drop debounced settle room=${room.roomId} pager moved")
                    return@launch
                }
                FeedAcceptTrace.roomClosedFlow(
                    "debounced_enter", room.roomId,
                    detail = "hasCred=${room.hasPreviewCredentials} debounceMs=$ROOM_PAGER_SETTLE_DEBOUNCE_MS"
                )
                // isSwitch is true so the already-in-room check is skipped.
                enterRoom(room, true, false)
            }
            return
        }
        enterRoom(room, true, true)
    }

    fun restoreRecommendFeed() {
        SdkRuntime.mainScope.launch(Dispatchers.Main) {
            feed.restoreRecommendNav()
        }
    }

    fun switchByDelta(delta: Int) {
        // Delta moves are ignored outside ROOM mode.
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
        // A blank id falls back to the snapshot room: session, then lastRoom, then pager, possibly
        // empty.
        val rid = roomId.ifBlank { snapshot().roomId }
        feed.setRoomLiveAccess(rid, enabled)
    }

    fun snapshot(): LiveContainerSnapshot {
        // The session's room id wins over lastRoom, which wins over the pager room.
        val sid = session?.roomId
            ?: lastRoom?.roomId
            ?: feed.currentRoomOrNull()?.roomId.orEmpty()
        // ROOM capabilities need ROOM mode without an error overlay. Anything else reports FEED.
        val caps = if (mode == LiveContainerMode.ROOM && overlay != LiveOverlayState.ERROR) {
            LiveRoomCapabilities.ROOM
        } else {
            LiveRoomCapabilities.FEED
        }
        return LiveContainerSnapshot(
            mode = mode,
            overlay = overlay,
            roomId = sid,
            rtcReady = SdkRuntime.rtc.rtcReady,
            capabilities = caps,
            session = session,
            rtcUpgradedInPlace = lastRtcUpgradedInPlace,
            error = lastError,
            switchGeneration = switchGeneration.get(),
            feedSource = feed.navContext().bridgeName()
        )
    }

    private fun emitSnapshot() {
        onSnapshot?.invoke(snapshot())
    }

    companion object {
        const val ROOM_KICKED_CODE = 6018
        const val ROOM_NOT_LIVE_CODE = 6002
        private const val TAG = "LiveRoomCoord"
        private const val ROOM_PAGER_SETTLE_DEBOUNCE_MS = 150L

        /**
         * The result is kept to 0..Int.MAX_VALUE. "42" gives 42, "3000000000" gives 0, and 12.7
         * gives 12. An Int is returned as-is even when negative, so callers filter with takeIf {
         * it > 0 }.
         */
        private fun agoraUidOrZero(data: JSONObject, key: String): Int {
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
