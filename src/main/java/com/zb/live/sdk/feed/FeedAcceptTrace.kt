/*
 * Records timestamped trace lines for the live feed pager to logcat under the FeedAccept tag; each
 * line is written only while LiveLog.enabled is true. It keeps two groups of shared state across
 * calls. The first is the settle anchor that pagerSettle sets and exitToFeed clears. The second is
 * one set of per-room phase timestamps (preload, join, promote, first frame, first audio, cover
 * peel), where 0 means not yet recorded. Calls usually come in this order: dualPreloadStart,
 * rtcDualJoinOk, pagerSettle, rtcPromote, then rtcFirstFrame or markSettleReady and rtcFirstAudio,
 * then markCoverPeel, which prints the dumpRtcPerfSummary line. logRtc parses RTC bridge lines and
 * passes them into the same path.
 */
package com.zb.live.sdk.feed

import android.os.SystemClock
import android.util.Log
import app.logging.LiveLog

/**
 * Feed 整链验收调试 — adb logcat -s FeedAccept:I
 */
object FeedAcceptTrace {
    const val TAG = "FeedAccept"

    /**
     * Counts settles, so the first settle is seq 1; it is never reset, so seq values stay distinct
     * for the life of the process.
     */
    @Volatile private var swipeSeq = 0
    /**
     * Settle anchor: elapsedRealtime of the last settle, or 0 when no settle is active (before the
     * first one, or after resetSettle); settleRoomId is empty and settleIndex is -1 in the same
     * state.
     */
    @Volatile private var settleEpochMs = 0L
    @Volatile private var settleRoomId = ""
    @Volatile private var settleIndex = -1
    /**
     * Start of the enter-post step, measured by roomClosedFlow as postDt; 0 means no step is
     * pending.
     */
    @Volatile private var enterPostEpochMs = 0L

    /**
     * Phase timestamps for the single room in perfRoomId; each one is an elapsedRealtime value, or
     * 0 when that phase has not happened yet.
     */
    @Volatile private var perfSeq = 0
    @Volatile private var perfRoomId = ""
    @Volatile private var perfSettleMs = 0L
    @Volatile private var perfPreloadMs = 0L
    @Volatile private var perfJoinOkMs = 0L
    @Volatile private var perfPromoteMs = 0L
    @Volatile private var perfFirstFrameMs = 0L
    @Volatile private var perfFirstAudioMs = 0L
    @Volatile private var perfCoverPeelMs = 0L

    private fun isEnabled(): Boolean = LiveLog.enabled

    /**
     * Time since ms, or "-" when it was never recorded; for example a preload at 1000 with now at
     * 1250 gives "250ms".
     */
    private fun age(ms: Long): String =
        if (ms <= 0L) "-" else "${SystemClock.elapsedRealtime() - ms}ms"

    private fun log(message: String) {
        if (!isEnabled()) return
        if (LiveLog.enabled) Log.i(TAG, with(LiveLog) { message.safeToLogString() })
    }

    /**
     * Milliseconds since the settle, or -1 with no active settle; it feeds every dt= field and the
     * settle METRIC lines.
     */
    private fun deltaMs(): Long =
        if (settleEpochMs <= 0L) -1L else SystemClock.elapsedRealtime() - settleEpochMs

    private fun dt(): String = "dt=${deltaMs()}ms"

    /**
     * State is updated even when logging is off, so later calls can still measure timings once
     * logging is turned on.
     */
    fun pagerSettle(settleIndex: Int, roomId: String, source: String = "drag") {
        settleEpochMs = SystemClock.elapsedRealtime()
        settleRoomId = roomId
        this.settleIndex = settleIndex
        swipeSeq++
        perfSeq = swipeSeq
        perfSettleMs = settleEpochMs
        // 预热层可先于 settle 完成；settle 确认同房时保留 preload/join，仅重置落点后阶段
        if (perfRoomId == roomId && perfPreloadMs > 0L) {
            perfPromoteMs = 0L
            perfFirstFrameMs = 0L
            perfFirstAudioMs = 0L
            perfCoverPeelMs = 0L
        } else {
            clearPerfWarm()
        }
        perfRoomId = roomId
        log(
            "PAGER_SETTLE seq=$swipeSeq index=$settleIndex room=$roomId source=$source " +
                "t=$settleEpochMs"
        )
        log(
            "RTC_PERF phase=settle seq=$perfSeq room=$roomId preloadAge=${age(perfPreloadMs)} " +
                "joinAge=${age(perfJoinOkMs)} ${dt()}"
        )
    }

    /**
     * The early return skips building the label and the message when logging is off.
     */
    fun pagerDragging(dragging: Boolean, page: Int = -1, offset: Float = 0f, scroll: Boolean = true, mode: String = "") {
        if (!isEnabled()) return
        val modeLabel = mode.ifBlank { "-" }
        if (dragging) {
            log("PAGER_DRAG_START idx=$page offset=${offset.toInt()} scroll=$scroll mode=$modeLabel ${dt()}")
        } else {
            log("PAGER_DRAG_END idx=$page offset=${offset.toInt()} mode=$modeLabel ${dt()}")
        }
    }

    fun pagerDragPreload(roomId: String, direction: Int) {
        log("PAGER_DRAG_PRELOAD room=$roomId dir=$direction ${dt()}")
    }

    fun pagerKeepCovers(keep: Boolean) {
        log("PAGER_KEEP_COVERS keep=$keep ${dt()}")
        // Releasing covers counts as a peel only once a settle and a first frame exist and no peel
        // has been recorded yet.
        if (!keep && perfCoverPeelMs <= 0L && settleEpochMs > 0L && perfFirstFrameMs > 0L) {
            markCoverPeel("keep_covers_false")
        }
    }

    fun playerPreloadNext(roomId: String) {
        log("PLAYER_PRELOAD_NEXT room=$roomId ${dt()}")
    }

    fun dualPreloadStart(roomId: String, slot: Int, source: String) {
        val now = SystemClock.elapsedRealtime()
        // Before any settle, every preload is taken as the warm room. After a settle, only a
        // preload of the settled room resets the timings; other rooms are logged but do not change
        // state.
        val settled = settleEpochMs > 0L && settleRoomId.isNotEmpty()
        val isWarmForSettle = !settled || roomId == settleRoomId
        if (isWarmForSettle) {
            perfRoomId = roomId
            perfPreloadMs = now
            perfJoinOkMs = 0L
            // After a settle, re-preloading the same room keeps the post-settle phases and
            // restarts only preload and join.
            if (!settled) {
                perfPromoteMs = 0L
                perfFirstFrameMs = 0L
                perfFirstAudioMs = 0L
                perfCoverPeelMs = 0L
            }
        }
        log("DUAL_PRELOAD start room=$roomId slot=$slot source=$source ${dt()}")
        // The seq printed here is still the last settle's seq, even though this preload may belong
        // to the next swipe.
        log("RTC_PERF phase=preload_start seq=$perfSeq room=$roomId source=$source t=$now")
    }

    fun dualPreloadSkip(roomId: String, reason: String) {
        log("DUAL_PRELOAD skip room=$roomId reason=$reason ${dt()}")
    }

    fun dualJoinFailed(reason: String) {
        log("RTC_DUAL_JOIN_FAIL reason=$reason")
    }

    fun dualFirstFrame(roomId: String, pagerIndex: Int) {
        log("RTC_DUAL_FIRST_FRAME room=$roomId pagerIndex=$pagerIndex ${dt()}")
    }

    fun playerPlayPreview(roomId: String, note: String = "") {
        log("PLAYER_PLAY_PREVIEW room=$roomId note=$note ${dt()}")
    }

    fun playerPromoteSecondary(roomId: String, hasPromoted: Boolean) {
        log("PLAYER_PROMOTE_SECONDARY room=$roomId hit=$hasPromoted ${dt()}")
    }

    fun playerActivatePreloaded(roomId: String, promoted: Boolean) {
        log("PLAYER_ACTIVATE_PRELOAD room=$roomId hit=$promoted ${dt()}")
    }

    fun rtcDualJoinOk(roomId: String) {
        // The join counts when it is for the settled room or the warm room, or when no warm room
        // is set yet.
        val matchWarm = roomId == settleRoomId || roomId == perfRoomId || perfRoomId.isEmpty()
        // Only the first join after a preload is stored; a repeat join keeps the original time, so
        // preloadToJoin stays stable.
        if (matchWarm && perfJoinOkMs <= 0L && perfPreloadMs > 0L) {
            if (perfRoomId.isEmpty()) perfRoomId = roomId
            perfJoinOkMs = SystemClock.elapsedRealtime()
        }
        // Example: preload at 1000 and join at 1180 give 180; without a matched preload and join
        // the value is -1.
        val preloadToJoin = if (matchWarm && perfPreloadMs > 0L && perfJoinOkMs > 0L) perfJoinOkMs - perfPreloadMs else -1L
        log("RTC_PERF phase=join_ok seq=$perfSeq room=$roomId preloadToJoin=${preloadToJoin}ms settleDt=${deltaMs()}ms")
    }

    fun rtcPromote(roomId: String, promoted: Boolean, hasFrame: Boolean, uid: Int) {
        // Unlike join, frame and audio, each promotion overwrites the earlier time and makes this
        // room the warm room.
        if (promoted) {
            perfPromoteMs = SystemClock.elapsedRealtime()
            perfRoomId = roomId
        }
        log(
            "RTC_PERF phase=promote seq=$perfSeq room=$roomId hit=$promoted frame=$hasFrame uid=$uid " +
                "settleToPromote=${ageFromSettle(perfPromoteMs)}ms preloadToPromote=${ageFrom(perfPreloadMs, perfPromoteMs)}ms"
        )
    }

    fun rtcFirstAudio(roomId: String, uid: Int, via: String = "agora_first_audio") {
        // Audio from a room other than the settled one is logged as warm_ignore and not timed;
        // before any settle, every room is accepted.
        if (settleRoomId.isNotEmpty() && roomId != settleRoomId) {
            log("RTC_PERF phase=first_audio seq=$perfSeq room=$roomId uid=$uid via=$via note=warm_ignore settle=$settleRoomId ${dt()}")
            return
        }
        // Only the first audio is timed; later audio events just log again with first=0.
        val isFirst = perfFirstAudioMs <= 0L
        if (isFirst) {
            perfFirstAudioMs = SystemClock.elapsedRealtime()
        }
        log(
            "RTC_PERF phase=first_audio seq=$perfSeq room=$roomId uid=$uid via=$via first=${if (isFirst) 1 else 0} " +
                "settleToAudio=${ageFromSettle(perfFirstAudioMs)}ms promoteToAudio=${ageFrom(perfPromoteMs, perfFirstAudioMs)}ms " +
                "frameYet=${if (perfFirstFrameMs > 0L) 1 else 0}"
        )
        // Audio arriving with no recorded frame is flagged, because a cover may still be hiding a
        // frame.
        if (isFirst && perfFirstFrameMs <= 0L) {
            log("RTC_PERF phase=audio_before_video seq=$perfSeq room=$roomId via=$via WARN cover_may_block_painted_or_pending_frame ${dt()}")
        }
        // 若此时已 peel，立即出 summary 与 METRIC
        if (isFirst && perfCoverPeelMs > 0L) {
            dumpRtcPerfSummary("audio_ready")
        }
    }

    /**
     * Returns -1 when either end is unrecorded, so missing phases print as -1ms and never as large
     * negative numbers.
     */
    private fun ageFrom(fromMs: Long, toMs: Long): Long =
        if (fromMs <= 0L || toMs <= 0L) -1L else toMs - fromMs

    /** 自 settle 起算的耗时；任一时刻未记录时为 -1 */
    private fun ageFromSettle(ms: Long): Long =
        if (ms > 0L && settleEpochMs > 0L) ms - settleEpochMs else -1L

    fun markSettleReady(roomId: String, reason: String) {
        // Ready signals for a room other than the settled one are dropped completely.
        if (settleRoomId.isNotEmpty() && roomId != settleRoomId) return
        if (perfRoomId.isEmpty()) perfRoomId = roomId
        val now = SystemClock.elapsedRealtime()
        // The stream is treated as already showing at settle, so that time becomes the first frame
        // unless a frame was already recorded.
        if (perfFirstFrameMs <= 0L) {
            perfFirstFrameMs = now
            log(
                "RTC_PERF phase=first_frame seq=$perfSeq room=$roomId uid=0 grade=ready_on_settle " +
                    "settleToFrame=${ageFromSettle(perfFirstFrameMs)}ms preloadToFrame=${ageFrom(perfPreloadMs, perfFirstFrameMs)}ms " +
                    "joinToFrame=${ageFrom(perfJoinOkMs, perfFirstFrameMs)}ms promoteToFrame=${ageFrom(perfPromoteMs, perfFirstFrameMs)}ms " +
                    "audioBeforeFrame=0 reason=$reason"
            )
        }
        // Always called; markCoverPeel's own guard keeps the peel to one per reset.
        markCoverPeel(reason)
    }

    /** 揭封面：每次 settle 仅记录一次 */
    fun markCoverPeel(reason: String) {
        // The guard is cleared only by pagerSettle, clearPerfWarm or an unsettled
        // dualPreloadStart; until then every later peel source is ignored.
        if (perfCoverPeelMs > 0L) return
        perfCoverPeelMs = SystemClock.elapsedRealtime()
        log(
            "RTC_PERF phase=cover_peel seq=$perfSeq room=$perfRoomId reason=$reason " +
                "settleToPeel=${ageFromSettle(perfCoverPeelMs)}ms frameToPeel=${ageFrom(perfFirstFrameMs, perfCoverPeelMs)}ms " +
                "audioToPeel=${ageFrom(perfFirstAudioMs, perfCoverPeelMs)}ms"
        )
        // The summary printed here may not have audio yet; rtcFirstAudio prints it again when
        // audio comes after the peel.
        dumpRtcPerfSummary("cover_peel")
    }

    fun dumpRtcPerfSummary(trigger: String) {
        val settleToFrame = ageFrom(settleEpochMs, perfFirstFrameMs)
        val settleToAudio = ageFrom(settleEpochMs, perfFirstAudioMs)
        val settleToPeel = ageFrom(settleEpochMs, perfCoverPeelMs)
        // The first matching rule wins. Example: frame at 200 and peel at 250 gives SMOOTH; frame
        // at 200 and peel at 350 fails the 299 limit and gives OK; no frame, no peel and no audio
        // gives -1 for each, which is PENDING; a frame at 600 gives SLOW.
        val fluency = when {
            settleToPeel in 0..299 && settleToFrame in 0..299 -> "SMOOTH"
            settleToAudio >= 0 && settleToFrame < 0 -> "AUDIO_NO_FRAME"
            settleToFrame >= 0 && settleToPeel < 0 -> "FRAME_NO_PEEL"
            settleToPeel < 500 && settleToFrame < 500 -> if (settleToPeel >= 0) "OK" else "PENDING"
            else -> "SLOW"
        }
        val promoteToAudio = ageFrom(perfPromoteMs, perfFirstAudioMs)
        // A negative value means the audio came before the frame.
        val audioAfterFrame = if (settleToAudio >= 0 && settleToFrame >= 0) settleToAudio - settleToFrame else -1L
        log(
            "RTC_PERF phase=summary trigger=$trigger seq=$perfSeq room=$perfRoomId fluency=$fluency " +
                "settleToFrame=${settleToFrame}ms settleToAudio=${settleToAudio}ms settleToPeel=${settleToPeel}ms " +
                "promoteToAudio=${promoteToAudio}ms audioAfterFrame=${audioAfterFrame}ms " +
                "preloadToJoin=${ageFrom(perfPreloadMs, perfJoinOkMs)}ms " +
                "preloadToFrame=${ageFrom(perfPreloadMs, perfFirstFrameMs)}ms promoteToFrame=${ageFrom(perfPromoteMs, perfFirstFrameMs)}ms"
        )
        log("METRIC fluency=$fluency settle_to_frame_ms=$settleToFrame settle_to_audio_ms=$settleToAudio " +
            "settle_to_peel_ms=$settleToPeel promote_to_audio_ms=$promoteToAudio audio_after_frame_ms=$audioAfterFrame " +
            "seq=$perfSeq room=$perfRoomId")
    }

    /**
     * Clears every phase timestamp and the cover-peel guard, but keeps perfRoomId and the settle
     * anchor.
     */
    private fun clearPerfWarm() {
        perfPreloadMs = 0L
        perfJoinOkMs = 0L
        perfPromoteMs = 0L
        perfFirstFrameMs = 0L
        perfFirstAudioMs = 0L
        perfCoverPeelMs = 0L
    }

    fun slotCoverState(slot: Int, roomId: String, reveal: Boolean, reason: String) {
        log("SLOT_COVER slot=$slot room=$roomId reveal=$reveal reason=$reason ${dt()}")
        // Only slot 1 revealing counts as a peel; other slots are only logged.
        if (reveal && slot == 1) {
            markCoverPeel("slot_center_$reason")
        }
    }

    /**
     * settled is logged as streamReady and coverActive as keepCovers; nothing here changes state.
     */
    fun feedSettleDiag(
        index: Int,
        targetRoomId: String,
        primary: String?,
        secondary: String?,
        settled: Boolean,
        coverActive: Boolean,
        warmRooms: List<String> = emptyList()
    ) {
        log(
            "FEED_SETTLE index=$index target=$targetRoomId primary=${primary.orEmpty()} secondary=${secondary.orEmpty()} " +
                "warms=$warmRooms streamReady=$settled keepCovers=$coverActive ${dt()}"
        )
    }

    fun feedVisibilityChanged(visible: Boolean) {
        log("FEED_VISIBILITY visible=$visible ${dt()}")
    }

    fun feedTabResumed(roomId: String, index: Int) {
        log("FEED_TAB_RESUMED index=$index room=$roomId ${dt()}")
    }

    fun feedTabResumedSkipped(reason: String) {
        log("FEED_TAB_RESUMED_SKIP reason=$reason ${dt()}")
    }

    /**
     * The coordinator lines print the absolute elapsedRealtime instead of dt, so they can be
     * ordered even with no settle.
     */
    fun coordinatorEnter(roomId: String, wasSwitch: Boolean, parallelPlan: Boolean) {
        log(
            "COORD_ENTER room=$roomId switch=$wasSwitch upgradedInPlace=$parallelPlan " +
                "t=${SystemClock.elapsedRealtime()}"
        )
    }

    fun coordinatorEnterDropped(roomId: String, reason: String) {
        log("COORD_ENTER_DROPPED room=$roomId reason=$reason t=${SystemClock.elapsedRealtime()}")
    }

    fun coordinatorSessionOnly(roomId: String, wasSwitch: Boolean) {
        log(
            "COORD_SESSION_ONLY room=$roomId switch=$wasSwitch t=${SystemClock.elapsedRealtime()}"
        )
    }

    fun coordinatorParallelEnterStart(roomId: String) {
        log("COORD_PARALLEL_ENTER start room=$roomId t=${SystemClock.elapsedRealtime()}")
    }

    fun coordinatorParallelEnterRtcDone(roomId: String, completed: Boolean) {
        log(
            "COORD_PARALLEL_ENTER rtc_done room=$roomId upgradedInPlace=$completed " +
                "t=${SystemClock.elapsedRealtime()}"
        )
    }

    fun enterRoom(source: String, roomId: String) {
        log("ENTER_ROOM source=$source room=$roomId t=${SystemClock.elapsedRealtime()}")
    }

    fun rtcJoinOk(roomId: String, channel: String, elapsedMs: Int) {
        log("RTC_JOIN_OK room=$roomId ch=$channel agoraElapsed=${elapsedMs}ms ${dt()}")
    }

    fun rtcCanvasBind(roomId: String, width: Int, height: Int) {
        log("RTC_CANVAS_BIND room=$roomId size=${width}x$height ${dt()}")
    }

    fun rtcPlaybackReady(roomId: String, uid: Int, via: String) {
        log("RTC_PLAYBACK_READY room=$roomId uid=$uid via=$via ${dt()}")
    }

    fun rtcFirstFrameSkipped(roomId: String, expectedRoomId: String) {
        log("RTC_FIRST_FRAME_SKIP got=$roomId expected=$expectedRoomId ${dt()}")
    }

    fun rtcPreviewStart(roomId: String, channel: String) {
        log("RTC_PREVIEW_START room=$roomId ch=$channel ${dt()}")
    }

    fun rtcStreamLost(roomId: String, reason: String) {
        log("RTC_STREAM_LOST room=$roomId reason=$reason ${dt()}")
    }

    fun rtcFirstFrame(roomId: String, uid: Int) {
        // 非落点房间的首帧不计入 settle 指标
        if (settleRoomId.isNotEmpty() && roomId != settleRoomId) {
            log("RTC_PERF phase=first_frame seq=$perfSeq room=$roomId uid=$uid note=warm_ignore settle=$settleRoomId ${dt()}")
            return
        }
        val now = SystemClock.elapsedRealtime()
        // Only the first frame is stored, but the grade and METRIC use the time of this call, so a
        // repeated frame event logs a later delta.
        if (perfFirstFrameMs <= 0L) perfFirstFrameMs = now
        val settleMs = deltaMs()
        // Example: 250ms after settle grades as OK(<300ms), 420ms as WARN(<500ms), and -1 as
        // no_settle.
        val grade = when {
            settleMs < 0 -> "no_settle"
            settleMs < 300 -> "OK(<300ms)"
            settleMs < 500 -> "WARN(<500ms)"
            else -> "SLOW(>=500ms)"
        }
        log("RTC_FIRST_FRAME room=$roomId uid=$uid settleToFirstFrame=${settleMs}ms grade=$grade")
        log(
            "RTC_PERF phase=first_frame seq=$perfSeq room=$roomId uid=$uid grade=$grade " +
                "settleToFrame=${ageFromSettle(perfFirstFrameMs)}ms preloadToFrame=${ageFrom(perfPreloadMs, perfFirstFrameMs)}ms " +
                "joinToFrame=${ageFrom(perfJoinOkMs, perfFirstFrameMs)}ms promoteToFrame=${ageFrom(perfPromoteMs, perfFirstFrameMs)}ms " +
                "audioBeforeFrame=${if (perfFirstAudioMs in 1 until perfFirstFrameMs) 1 else 0}"
        )
        // The METRIC line is written only with an active settle; the summary is printed on every
        // accepted frame.
        if (settleMs >= 0) {
            log("METRIC settle_to_first_frame_ms=$settleMs seq=$swipeSeq index=$settleIndex room=$roomId grade=$grade")
        }
        dumpRtcPerfSummary("first_frame")
    }

    fun feedNavContext(
        context: FeedNavContext,
        roomCount: Int,
        startRoomId: String
    ) {
        log(
            "FEED_NAV_CONTEXT ctx=${context.bridgeName()} size=$roomCount " +
                "start=$startRoomId ${dt()}"
        )
    }

    fun poolLoadMore(
        context: FeedNavContext,
        cursor: Int,
        added: Int,
        total: Int,
        hasMore: Boolean
    ) {
        log(
            "POOL_LOAD_MORE ctx=${context.bridgeName()} page=$cursor added=$added total=$total " +
                "hasMore=$hasMore ${dt()}"
        )
    }

    fun recommendLoadMore(cursor: Int, added: Int, total: Int, hasMore: Boolean) {
        log(
            "RECOMMEND_LOAD_MORE page=$cursor added=$added total=$total hasMore=$hasMore ${dt()}"
        )
    }

    fun bridgeIndexChanged(index: Int, roomId: String) {
        log("BRIDGE_INDEX_CHANGED index=$index room=$roomId ${dt()}")
    }

    fun touchGesture(phase: String, detail: String) {
        if (!isEnabled()) return
        log("TOUCH_GESTURE phase=$phase $detail")
    }

    fun touchPanelBlock(block: Boolean, source: String) {
        if (!isEnabled()) return
        log("TOUCH_PANEL_BLOCK blocked=$block source=$source")
    }

    /** 视频切房 / 音画一致性追踪 */
    fun roomSwitch(
        phase: String,
        index: Int,
        targetRoomId: String,
        streamRoomId: String = "",
        sessionRoomId: String = "",
        rtcRoomId: String = "",
        generation: Int = -1,
        listSummary: String = "",
        extra: String = ""
    ) {
        // Blank room ids print as "-", and a negative generation prints as "-".
        log(
            "ROOM_SWITCH phase=$phase idx=$index target=$targetRoomId " +
                "stream=${streamRoomId.ifBlank { "-" }} session=${sessionRoomId.ifBlank { "-" }} " +
                "rtc=${rtcRoomId.ifBlank { "-" }} gen=${if (generation >= 0) generation else "-"} " +
                "list=[$listSummary] $extra ${dt()}"
        )
    }

    /** 目标房间与 RTC / 会话房间的一致性核对 */
    fun videoAudit(
        phase: String,
        navCtx: String = "",
        index: Int = -1,
        targetRoom: String = "",
        primaryRtc: String = "",
        secondaryRtc: String = "",
        sessionRoom: String = "",
        primaryVideo: Boolean = false,
        targetVideo: Boolean = false,
        extra: String = ""
    ) {
        if (!isEnabled()) return
        // RTC≠TARGET is raised only when the primary RTC room differs from the target and has
        // video; SESSION≠TARGET needs both ids to be non-blank. Example: target A with primary B
        // showing video gives flags=RTC≠TARGET.
        val flags = buildList {
            if (targetRoom.isNotBlank() && primaryRtc.isNotBlank() && primaryRtc != targetRoom && primaryVideo) {
                add("RTC≠TARGET")
            }
            if (targetRoom.isNotBlank() && sessionRoom.isNotBlank() && sessionRoom != targetRoom) {
                add("SESSION≠TARGET")
            }
        }.joinToString(",")
        log(
            "VIDEO_AUDIT phase=$phase ctx=${navCtx.ifBlank { "-" }} idx=$index target=$targetRoom " +
                "primary=$primaryRtc secondary=$secondaryRtc session=$sessionRoom " +
                "primaryVideo=$primaryVideo targetVideo=$targetVideo" +
                (if (flags.isNotEmpty()) " flags=$flags" else "") +
                (if (extra.isNotBlank()) " $extra" else "") + " ${dt()}"
        )
    }

    /**
     * Returns an empty string when logging is off, so callers can pass the result to roomSwitch
     * cheaply. Example: [A, B, C] at index 1 gives "A,*B,C"; an index out of range marks no room.
     */
    fun roomListSnapshot(roomIds: List<String>, index: Int): String {
        if (!isEnabled()) return ""
        return roomIds.mapIndexed { i, id ->
            if (i == index) "*$id" else id
        }.joinToString(",")
    }

    fun exitToFeed(roomId: String, keepPlayback: Boolean) {
        log("EXIT_TO_FEED room=$roomId keepPlayback=$keepPlayback")
        // After the reset, later preload and frame events are handled as if no settle had
        // happened.
        resetSettle()
    }

    fun h5(event: String, detail: String = "") {
        if (!isEnabled()) return
        log("H5_${event.uppercase()} $detail ${dt()}")
        // Only a closed-room event carrying the closed-UI phase goes on to roomClosedFlow; the
        // room id is the text after "room=" up to the next whitespace, so detail
        // "phase=h5_closed_ui room=R1 x=1" gives R1.
        if (event == "room_closed" && detail.contains("phase=h5_closed_ui")) {
            val closedRoom = Regex("""room=(\S+)""").find(detail)?.groupValues?.getOrNull(1).orEmpty()
            if (closedRoom.isNotBlank()) {
                roomClosedFlow("h5_closed_ui", closedRoom, extra = detail)
            }
        }
    }

    fun roomClosedFlow(phase: String, roomId: String, code: Int = -1, extra: String = "") {
        // -1 when no enter-post step is pending, and then no postDt field is printed.
        val postEnter = if (enterPostEpochMs <= 0L) -1L else SystemClock.elapsedRealtime() - enterPostEpochMs
        val postTag = if (postEnter >= 0) " postDt=${postEnter}ms" else ""
        // The trim removes the leading space when extra is empty.
        log(
            "ROOM_CLOSED phase=$phase room=$roomId" +
                (if (code >= 0) " code=$code" else "") +
                postTag + " " + "$extra ${dt()}".trim()
        )
        // Only the closed-UI phase writes the settle METRIC and clears the enter-post start, so
        // the next closure is not measured from the old start; a missing postDt is written as 0.
        if (phase == "h5_closed_ui") {
            val settleDt = deltaMs()
            if (settleDt >= 0) {
                log(
                    "METRIC settle_to_closed_ui_ms=$settleDt seq=$swipeSeq index=$settleIndex room=$roomId " +
                        "postDt=${postEnter.takeIf { it >= 0 } ?: 0L}"
                )
            }
            enterPostEpochMs = 0L
        }
    }

    fun roomClosedEnterPostStart(roomId: String) {
        enterPostEpochMs = SystemClock.elapsedRealtime()
        log("ROOM_CLOSED phase=enter_post_start room=$roomId t=$enterPostEpochMs ${dt()}")
    }

    fun roomClosedEnterPostReset(reason: String) {
        // Without a pending step this returns silently and logs nothing.
        if (enterPostEpochMs <= 0L) return
        enterPostEpochMs = 0L
        log("ROOM_CLOSED phase=enter_post_reset reason=$reason ${dt()}")
    }

    /** 解析桥内 RTC 日志行，提取性能阶段写入验收行 */
    fun logRtc(line: String) {
        // Each bridge line is echoed as is, then matched by its prefix to feed the phase timings.
        if (!isEnabled()) return
        log(line)
        when {
            line.startsWith("RTC_DUAL_JOIN_OK") -> {
                val room = extractToken(line, "room=")
                // A join line with no room token is logged but not timed.
                if (room.isNotEmpty()) rtcDualJoinOk(room)
            }
            line.startsWith("RTC_PROMOTE_SECONDARY") -> {
                val room = extractToken(line, "room=")
                // A missing or non-numeric frame token becomes -1, so hasFrame is false; a missing
                // uid becomes 0.
                val frame = extractToken(line, "frame=").toIntOrNull() ?: -1
                val uid = extractToken(line, "uid=").toIntOrNull() ?: 0
                rtcPromote(room, promoted = true, hasFrame = frame == 1, uid = uid)
            }
            line.startsWith("RTC_AUDIO_READY") || line.startsWith("RTC_AUDIO_AFTER_VIDEO") || line.startsWith("RTC_FIRST_AUDIO") -> {
                val room = extractToken(line, "room=")
                val uid = extractToken(line, "uid=").toIntOrNull() ?: 0
                val via = when {
                    line.startsWith("RTC_AUDIO_READY") -> extractToken(line, "via=").ifBlank { "audio_ready" }
                    line.startsWith("RTC_AUDIO_AFTER_VIDEO") -> "audio_after_video"
                    else -> "agora_first_audio"
                }
                if (room.isNotEmpty()) rtcFirstAudio(room, uid, via)
            }
        }
    }

    /**
     * Returns the value after the first match of prefix, up to the next space or the end of the
     * line, or an empty string when the prefix is absent; for example "RTC_DUAL_JOIN_OK room=R1
     * uid=5" with "room=" gives R1.
     */
    private fun extractToken(line: String, prefix: String): String {
        val prefixAt = line.indexOf(prefix).takeIf { it >= 0 } ?: return ""
        val start = prefixAt + prefix.length
        val end = line.indexOf(' ', start).let { if (it < 0) line.length else it }
        return line.substring(start, end)
    }

    /**
     * Clears the settle anchor and every phase timing, and leaves swipeSeq and perfRoomId as they
     * are.
     */
    private fun resetSettle() {
        settleEpochMs = 0L
        settleRoomId = ""
        settleIndex = -1
        clearPerfWarm()
    }
}
