/*
 * Drives the one shared RTC object, SdkRuntime.rtc, for a feed of live rooms. It decides whether a
 * room's video can be shown in the center TextureView, promotes preloaded secondary (Ex)
 * connections to primary, joins rooms directly and rebinds the center view. The only state it
 * keeps itself is activeRoomId: promotion, activation, upgrade and preview write it, and stop()
 * clears it. Every other decision reads SdkRuntime.rtc at the moment of the call. A typical path
 * is: preloadNext warms a neighbor room through DualJoinTask; on landing, settleDualChannel or
 * ensureFeedStream try activatePreloaded plus softRebindCenter; completeDualFallback escalates
 * step by step down to playPreview(forcePrimary = true).
 */
package com.zb.live.sdk.player

import android.view.TextureView
import app.bridge.SdkRuntime
import app.call.session.RoomActionLambda
import com.zb.live.sdk.container.LiveEnterSession
import com.zb.live.sdk.feed.FeedAcceptTrace
import com.zb.live.sdk.feed.LiveFeedRoom
import app.rtc.DualFallbackTask
import app.rtc.DualJoinTask
import app.rtc.RoomLeaveTask
import app.rtc.RtcCallbackTask
import app.rtc.FlagLambda
import kotlin.jvm.internal.Ref
import com.zb.live.sdk.player.FeedCenterRevealPolicy.shouldRevealCenterVideo
import app.logging.LiveLog

/**
 * 直播底层控制器 — 全局单套 RTC 引擎，center 槽 View 切换。
 */
class LivePlayerController() {
    /**
     * Room this controller last chose to show, marked volatile so other threads see the latest
     * write. It can differ from rtc.currentRoomId, because playPreview and upgradeToRoom set it
     * before the join finishes, and the "wait dual" branch sets it without any join.
     */
    @Volatile private var activeRoomId: String? = null

    /**
     * Returns the controller's own choice, not the RTC primary, so it may name a room that is
     * still joining.
     */
    fun activeRoomIdOrNull(): String? = activeRoomId

    /** 目标 room 的流是否已就绪（与具体 TextureView 无关） */
    fun isStreamReadyFor(roomId: String): Boolean =
        SdkRuntime.rtc.isCurrentRoom(roomId)

    /** 已在预览同房：把 center TextureView 重新绑定 */
    fun reattachPrimaryToCenter(room: LiveFeedRoom, view: TextureView?) {
        // Only rebinds the view; it does no promotion or join, so if the room is in no channel the
        // view stays unbound.
        softRebindCenter(room, view)
    }

    /**
     * Passes "room_settle" to ensureFeedStream, where it reaches the trace only when the room is
     * not already warm.
     */
    fun ensurePrimaryOnCenter(room: LiveFeedRoom, view: TextureView?): Boolean {
        LiveLog.info(TAG, "ensurePrimaryOnCenter → soft_feed_path room=${room.roomId}")
        return ensureFeedStream(room, view, "room_settle")
    }

    /** 软 Feed：已预载则绑定到 center 并返回是否有流；否则等待双流或触发预载 */
    fun ensureFeedStream(room: LiveFeedRoom, view: TextureView?, reason: String): Boolean {
        // Rooms without preview credentials get no rebind and no preload.
        if (!room.hasPreviewCredentials) return false
        // When promotion or same-room activation succeeds, the view is rebound and the result is
        // true if either the primary or an Ex channel is renderable. It can still be false in the
        // "pending_frame" case.
        if (activatePreloaded(room)) {
            softRebindCenter(room, view)
            return isStreamReadyFor(room.roomId) || isFeedStreamReady(room.roomId)
        }
        // A warm room already has a pending dual preload, an Ex connection or a connection.
        // Starting another preload would duplicate it, so the code only rebinds and waits.
        val warmHit = isDualPreloadPending(room.roomId) ||
            SdkRuntime.rtc.hasExConnection(room.roomId) ||
            SdkRuntime.rtc.isConnectedTo(room.roomId)
        // For warm rooms the caller's reason is replaced by "settle_wait_dual", so the caller's
        // reason is traced only for cold rooms.
        FeedAcceptTrace.playerPlayPreview(room.roomId, if (warmHit) "settle_wait_dual" else reason)
        if (warmHit) {
            softRebindCenter(room, view)
            return false
        }
        // Cold room: start an Ex preload tagged "settle_miss", which maps to mode -1 in
        // preloadNext. This branch always returns false because no frame can exist yet.
        if (view != null) preloadNext(room, view, "settle_miss")
        return false
    }

    /** 由 center 揭示策略判断该房在 center TextureView 上是否可显示 */
    fun isFeedStreamReadyOn(roomId: String, centerTexture: TextureView): Boolean {
        // Five signals go to FeedCenterRevealPolicy. The third is true only when the room is
        // current and rtc.remoteView is this exact TextureView instance (identity, not equality).
        val rtc = SdkRuntime.rtc
        return shouldRevealCenterVideo(
            SdkRuntime.rtc.currentRoomId == roomId,
            SdkRuntime.rtc.isCurrentRoom(roomId),
            rtc.isCurrentRoom(roomId) && rtc.remoteView === centerTexture,
            SdkRuntime.rtc.exChannels.isRoomRenderable(roomId),
            SdkRuntime.rtc.isFeedOnTexture(roomId, centerTexture),
        )
    }

    /** center 着陆前：旧 primary 仍有画面时保留并记录审计 */
    fun prepareSettle(room: LiveFeedRoom) {
        // Only logs and audits; it changes no state. Example: primary "A", target "B",
        // isCurrentRoom("A") true gives a prepare_settle_keep audit. A null primary, or a primary
        // equal to the target, records nothing.
        val target = room.roomId
        val primary = SdkRuntime.rtc.currentRoomId
        val targetWarm = SdkRuntime.rtc.isFeedActive(target)
        if (primary != null && primary != target && SdkRuntime.rtc.isCurrentRoom(primary)) {
            LiveLog.info(
                TAG,
                "prepareSettle keep stale primary=$primary target=$target targetInEx=$targetWarm until physical target frame",
            )
            FeedAcceptTrace.videoAudit(
                phase = "prepare_settle_keep",
                targetRoom = target,
                primaryRtc = primary,
                secondaryRtc = SdkRuntime.rtc.pickOtherRoom().orEmpty(),
                primaryVideo = true,
                extra = "action=join_or_promote_ex targetInEx=$targetWarm",
            )
        }
    }

    /** settle 时晋升目标房双流并记录审计 */
    fun settleDualChannel(room: LiveFeedRoom): Boolean {
        // Primary before any promotion, kept only for the audit line.
        val before = SdkRuntime.rtc.currentRoomId.orEmpty()
        // The first promotion attempt runs only when canPromoteDualFor allows it. prepareSettle
        // runs between the attempts, and the second attempt runs unconditionally, so
        // activatePreloaded may run twice.
        var promoted = if (canPromoteDualFor(room)) activatePreloaded(room) else false
        prepareSettle(room)
        if (!promoted) promoted = activatePreloaded(room)
        // Boost only when the target is not yet streaming, has an Ex connection, and a different
        // primary exists. Example: primary "A" with target "B" in Ex queues RtcCallbackTask and
        // then calls promoteFeed("B").
        if (!promoted && !isStreamReadyFor(room.roomId)) {
            val primary = SdkRuntime.rtc.currentRoomId
            val targetInEx = SdkRuntime.rtc.hasExConnection(room.roomId)
            val needBoost = targetInEx && primary != null && primary != room.roomId
            if (needBoost) {
                LiveLog.info(
                    TAG,
                    "settleDualChannel stale primary=$primary target=${room.roomId} " +
                        "— keep Ex + switch_sub",
                )
                val rtc = SdkRuntime.rtc
                // The task is handed to runOnMain before promoteFeed is called on this thread.
                rtc.runOnMain(RtcCallbackTask(4, rtc))
                if (SdkRuntime.rtc.promoteFeed(room.roomId)) {
                    activeRoomId = room.roomId
                    FeedAcceptTrace.playerPromoteSecondary(room.roomId, true)
                    promoted = true
                }
            }
        }
        // The audit is written on every path, whether or not anything was promoted.
        FeedAcceptTrace.videoAudit(
            phase = "settle_dual_channel",
            targetRoom = room.roomId,
            primaryRtc = SdkRuntime.rtc.currentRoomId.orEmpty(),
            secondaryRtc = SdkRuntime.rtc.pickOtherRoom().orEmpty(),
            primaryVideo = SdkRuntime.rtc.currentRoomId?.let { isStreamReadyFor(it) } == true,
            targetVideo = isStreamReadyFor(room.roomId),
            extra = "promoted=$promoted primaryBefore=$before warms=${SdkRuntime.rtc.exChannels.warmSummary()}",
        )
        // True also when the target's stream is ready without any promotion here.
        return promoted || isStreamReadyFor(room.roomId)
    }

    /**
     * center 槽换绑：按房间当前所处通道把 TextureView 绑回去。
     */
    fun softRebindCenter(room: LiveFeedRoom, view: TextureView?) {
        // A null view means there is nothing to bind; there is no fallback.
        if (view == null) return
        val roomId = room.roomId
        // The first matching branch wins: connected room, then current primary room (bound via
        // RoomActionLambda on main), then active feed. If none match, the view is silently left
        // unbound.
        when {
            SdkRuntime.rtc.isConnectedTo(roomId) ->
                SdkRuntime.rtc.bindTextureAsync(roomId, view, attachPrimary = false)
            SdkRuntime.rtc.currentRoomId == roomId -> {
                val rtc = SdkRuntime.rtc
                rtc.runOnMain(RoomActionLambda(6, view, rtc))
            }
            SdkRuntime.rtc.isFeedActive(roomId) ->
                SdkRuntime.rtc.bindTextureAsync(roomId, view, attachPrimary = false)
        }
    }

    /** 软 Feed：把已预载的 Ex 通道晋升为 center 主通道 */
    fun activatePreloaded(room: LiveFeedRoom): Boolean {
        if (!room.hasPreviewCredentials) return false
        // A successful promoteFeed makes this room the active one and is traced as a secondary
        // promotion.
        if (SdkRuntime.rtc.promoteFeed(room.roomId)) {
            activeRoomId = room.roomId
            FeedAcceptTrace.playerPromoteSecondary(room.roomId, true)
            LiveLog.info(TAG, "activatePreloaded switch_sub room=${room.roomId}")
            return true
        }
        // A failed promotion is traced as false before checking whether the room is already the
        // primary.
        FeedAcceptTrace.playerPromoteSecondary(room.roomId, false)
        // activeRoomId is set here even when the method ends up returning false in the rejoin case
        // below.
        if (SdkRuntime.rtc.currentRoomId == room.roomId && SdkRuntime.rtc.engineReady) {
            activeRoomId = room.roomId
            if (SdkRuntime.rtc.isCurrentRoom(room.roomId)) {
                LiveLog.info(TAG, "activatePreloaded hit room=${room.roomId}")
                return true
            }
            // A connection without a frame still counts as activated ("pending_frame"), so a true
            // result does not promise visible video.
            if (SdkRuntime.rtc.isConnectedTo(room.roomId) ||
                SdkRuntime.rtc.hasExConnection(room.roomId)
            ) {
                LiveLog.info(TAG, "activatePreloaded pending_frame room=${room.roomId}")
                return true
            }
            // Primary room without a surface or connection: returns false, so callers go on to
            // preload or rejoin.
            LiveLog.info(TAG, "activatePreloaded rejoin room=${room.roomId} (surface missing)")
        }
        return false
    }

    /**
     * Any Ex-side evidence (renderable, pending or connected) counts no matter which room is
     * primary. Otherwise the room must be primary with the engine ready, and then any one of three
     * readiness signals is enough.
     */
    fun isRtcActiveOn(room: LiveFeedRoom): Boolean {
        if (hasNeighborVideo(room.roomId)) return true
        if (isDualPreloadPending(room.roomId)) return true
        if (SdkRuntime.rtc.hasExConnection(room.roomId)) return true
        if (SdkRuntime.rtc.currentRoomId != room.roomId) return false
        if (!SdkRuntime.rtc.engineReady) return false
        // rtc.isStreamReady() takes no room id, so it is a primary-wide check, not one for this
        // room.
        return isStreamReadyFor(room.roomId) || SdkRuntime.rtc.isStreamReady() ||
            SdkRuntime.rtc.hostActive
    }

    /**
     * Stricter than isRtcActiveOn: only a ready primary stream for this exact room counts.
     */
    fun isPrimaryReadyForEnter(room: LiveFeedRoom): Boolean {
        if (SdkRuntime.rtc.currentRoomId != room.roomId) return false
        if (!SdkRuntime.rtc.engineReady) return false
        return isStreamReadyFor(room.roomId)
    }

    /** 换邻房时是否需先晋升双流 */
    fun needsPromoteBeforeEnter(room: LiveFeedRoom): Boolean {
        // Already primary, so no promotion is needed before entering.
        if (SdkRuntime.rtc.currentRoomId == room.roomId) return false
        return canPromoteDualFor(room) || hasNeighborVideo(room.roomId)
    }

    /**
     * Renews only when every guard passes: app id, channel and token present, this session's room
     * is primary with the engine ready, and there is a stream or an active host.
     */
    fun renewEnterToken(session: LiveEnterSession): Boolean {
        val appId = SdkRuntime.tokenStore.agoraAppId
        if (appId.isNullOrBlank()) return false
        if (session.rtcChannel.isNullOrBlank() || session.rtcToken.isNullOrBlank()) return false
        if (SdkRuntime.rtc.currentRoomId != session.roomId || !SdkRuntime.rtc.engineReady) return false
        if (!SdkRuntime.rtc.isStreamReady() && !SdkRuntime.rtc.hostActive) return false

        val renewed = SdkRuntime.rtc.joinOrUpgrade(
            session.rtcUid,
            session.hostUid,
            session.roomId,
            session.rtcChannel,
            session.rtcToken,
            appId,
        )
        // A failed renewal is reported as true while the room is still current, so the live stream
        // is kept. Callers cannot read true as "token renewed".
        if (!renewed && SdkRuntime.rtc.isCurrentRoom(session.roomId)) {
            LiveLog.warn(TAG, "renewEnterToken keep live stream room=${session.roomId}", null)
            return true
        }
        LiveLog.info(TAG, "renewEnterToken room=${session.roomId} renewed=$renewed")
        return renewed
    }

    fun upgradeToRoom(session: LiveEnterSession, preserveCurrent: Boolean = true): Boolean {
        val appId = SdkRuntime.tokenStore.agoraAppId
        if (appId.isNullOrBlank()) {
            LiveLog.error(TAG, "agora appId missing on upgrade", null)
            return false
        }
        if (session.rtcChannel.isNullOrBlank() || session.rtcToken.isNullOrBlank()) {
            LiveLog.error(TAG, "upgrade missing channel/token room=${session.roomId}", null)
            return false
        }
        // Set after the credential checks but before joining, so it names the session room even
        // when the join is only scheduled.
        activeRoomId = session.roomId
        val sameRoom = SdkRuntime.rtc.currentRoomId == session.roomId
        // In-place only with preserveCurrent, the same room and a ready engine. Otherwise
        // scheduleJoin runs and the result is false, meaning "scheduled", not necessarily failure.
        val canInPlace = preserveCurrent && sameRoom && SdkRuntime.rtc.engineReady
        val inPlace = if (canInPlace) {
            SdkRuntime.rtc.joinOrUpgrade(
                session.rtcUid,
                session.hostUid,
                session.roomId,
                session.rtcChannel,
                session.rtcToken,
                appId,
            )
        } else {
            SdkRuntime.rtc.scheduleJoin(
                session.rtcUid,
                session.hostUid,
                session.roomId,
                session.rtcChannel,
                session.rtcToken,
                appId,
            )
            false
        }
        LiveLog.info(
            TAG,
            "upgradeToRoom room=${session.roomId} inPlace=$inPlace sameRoomJoined=$canInPlace " +
                "sameRoom=$sameRoom renderable=${SdkRuntime.rtc.isStreamReady()} " +
                "warms=${SdkRuntime.rtc.exChannels.warmSummary()} " +
                "hostUid=${session.hostUid}",
        )
        FeedAcceptTrace.videoAudit(
            phase = "upgrade_to_room",
            targetRoom = session.roomId,
            primaryRtc = SdkRuntime.rtc.currentRoomId.orEmpty(),
            primaryVideo = SdkRuntime.rtc.isStreamReady(),
            targetVideo = SdkRuntime.rtc.isCurrentRoom(session.roomId),
            extra = "inPlace=$inPlace sameRoomJoined=$canInPlace warms=${SdkRuntime.rtc.exChannels.warmSummary()}",
        )
        return inPlace
    }

    /** center 槽预览：join 主通道并绑定 TextureView；forcePrimary 时跳过复用与晋升 */
    fun playPreview(room: LiveFeedRoom, texture: TextureView?, forcePrimary: Boolean = false) {
        // The guards run in order: credentials, app id, texture. Each returns without touching
        // activeRoomId or the RTC.
        if (!room.hasPreviewCredentials) {
            LiveLog.warn(TAG, "skip preview — missing rtc credentials room=${room.roomId}", null)
            return
        }
        val appId = SdkRuntime.tokenStore.agoraAppId
        if (appId.isNullOrBlank()) {
            LiveLog.error(TAG, "agora appId missing", null)
            return
        }
        if (texture == null) {
            LiveLog.error(TAG, "playPreview requires center slot TextureView room=${room.roomId}", null)
            return
        }
        // Without forcePrimary, an active same-room preview returns early. When this room's stream
        // is not ready yet, it falls through to rejoin.
        if (!forcePrimary && activeRoomId == room.roomId && SdkRuntime.rtc.engineReady) {
            if (isStreamReadyFor(room.roomId)) {
                LiveLog.info(TAG, "already playing room=${room.roomId}")
                return
            }
            LiveLog.info(TAG, "rejoin preview room=${room.roomId} (joined but no video surface)")
        }

        // For an active feed, an Ex connection that promotes ends here with a rebind. A pending
        // feed only marks the room active and waits without joining. Any other active feed falls
        // through to a full join.
        if (!forcePrimary && SdkRuntime.rtc.isFeedActive(room.roomId)) {
            if (SdkRuntime.rtc.hasExConnection(room.roomId) &&
                SdkRuntime.rtc.promoteFeed(room.roomId)
            ) {
                activeRoomId = room.roomId
                FeedAcceptTrace.playerPromoteSecondary(room.roomId, true)
                softRebindCenter(room, texture)
                LiveLog.info(TAG, "playPreview switch_sub room=${room.roomId}")
                return
            }
            if (SdkRuntime.rtc.isFeedPending(room.roomId)) {
                LiveLog.info(TAG, "playPreview wait dual room=${room.roomId}")
                activeRoomId = room.roomId
                return
            }
        }

        if (forcePrimary) {
            val rtc = SdkRuntime.rtc
            // forcePrimary first queues a RoomLeaveTask for this room before the new join is
            // scheduled.
            rtc.runOnMain(RoomLeaveTask(rtc, room.roomId, 0))
        }
        LiveLog.info(
            TAG,
            "playPreview room=${room.roomId} channel=${room.rtcChannel} texture=${texture.width}x${texture.height} available=${texture.isAvailable} forcePrimary=$forcePrimary",
        )

        // Set before scheduleJoin, so a later same-room call takes the early-return or rejoin
        // branch above.
        activeRoomId = room.roomId
        SdkRuntime.rtc.apply {
            log("RTC_PREVIEW_START room=${room.roomId} ch=${room.rtcChannel}")
            // Assigned before scheduleJoin is invoked. stop() resets it to null.
            sharedTexture = texture
            scheduleJoin(
                room.rtcUid,
                room.hostUid,
                room.roomId,
                room.rtcChannel,
                room.rtcToken,
                appId,
            )
        }
    }

    /**
     * 邻房预载：在 Ex 副通道上 join 并绑定给定 TextureView。
     */
    fun preloadNext(room: LiveFeedRoom, view: TextureView?, source: String = "unknown") {
        // Each guard records its own skip reason through dualPreloadSkip, so missing preloads can
        // be told apart in traces.
        if (!room.hasPreviewCredentials) {
            FeedAcceptTrace.dualPreloadSkip(room.roomId, "no_credentials")
            return
        }
        if (view == null) {
            FeedAcceptTrace.dualPreloadSkip(room.roomId, "no_texture")
            return
        }

        val appId = SdkRuntime.tokenStore.agoraAppId
        if (appId.isNullOrBlank()) {
            FeedAcceptTrace.dualPreloadSkip(room.roomId, "no_app_id")
            return
        }
        // The room is already the ready primary, so an Ex join would duplicate it.
        if (SdkRuntime.rtc.currentRoomId == room.roomId && SdkRuntime.rtc.engineReady) {
            FeedAcceptTrace.dualPreloadSkip(room.roomId, "already_active")
            return
        }
        // An already renderable Ex room is bound with attachPrimary = true, unlike the joining
        // case below, which passes false.
        if (SdkRuntime.rtc.exChannels.isRoomRenderable(room.roomId)) {
            SdkRuntime.rtc.bindTextureAsync(room.roomId, view, attachPrimary = true)
            FeedAcceptTrace.dualPreloadSkip(room.roomId, "already_ready")
            return
        }
        if (SdkRuntime.rtc.isFeedActive(room.roomId)) {
            SdkRuntime.rtc.bindTextureAsync(room.roomId, view, attachPrimary = false)
            FeedAcceptTrace.dualPreloadSkip(room.roomId, "already_joining_or_joined")
            return
        }

        // Example mappings: "idle_next", "drag_dir_1" and "idle" give 2; "idle_prev" and
        // "drag_dir_-1" give 0; anything else, including "settle_miss" and the default "unknown",
        // gives -1. mode only goes to the trace.
        val mode = when (source) {
            "idle_next", "drag_dir_1" -> 2
            "idle_prev", "drag_dir_-1" -> 0
            "idle" -> 2
            else -> -1
        }
        FeedAcceptTrace.dualPreloadStart(room.roomId, mode, source)

        LiveLog.info(
            TAG,
            "preloadNext room=${room.roomId} channel=${room.rtcChannel} texture=${view.width}x${view.height} " +
                "available=${view.isAvailable} source=$source",
        )

        FeedAcceptTrace.playerPreloadNext(room.roomId)

        val rtc = SdkRuntime.rtc
        // The join is queued on main with the credentials and view; this method returns without
        // waiting for it.
        rtc.runOnMain(
            DualJoinTask(
                rtc,
                room.roomId,
                view,
                appId,
                room.rtcUid,
                room.rtcChannel,
                room.rtcToken,
                room.hostUid,
            ),
        )
    }

    fun canPromoteDualFor(room: LiveFeedRoom): Boolean {
        // Needs credentials plus any of an Ex connection, a renderable Ex room or a pending
        // preload.
        if (!room.hasPreviewCredentials) return false
        return SdkRuntime.rtc.hasExConnection(room.roomId) ||
            hasNeighborVideo(room.roomId) || isDualPreloadPending(room.roomId)
    }

    fun isDualPreloadPending(roomId: String): Boolean =
        SdkRuntime.rtc.isFeedPending(roomId)

    /**
     * True when either the primary or an Ex channel can render this room.
     */
    fun isFeedStreamReady(roomId: String): Boolean =
        isStreamReadyFor(roomId) || hasNeighborVideo(roomId)

    fun hasNeighborVideo(roomId: String): Boolean =
        SdkRuntime.rtc.exChannels.isRoomRenderable(roomId)

    fun hasNeighborVideoOn(roomId: String, texture: TextureView): Boolean =
        SdkRuntime.rtc.isFeedOnTexture(roomId, texture)

    fun stop() {
        // Cleared first, so no same-room early return survives a stop.
        activeRoomId = null
        // Read before any change; FlagLambda receives its negation.
        val wasEnabled = SdkRuntime.rtc.enabled
        SdkRuntime.rtc.apply {
            sharedTexture = null
            cancelJoin()
            runOnMain(FlagLambda(this, !wasEnabled, 3))
        }
    }

    fun cancelPreload() {
        val rtc = SdkRuntime.rtc
        // currentRoomId is read now, when the task is built, not when it runs on main;
        // activeRoomId is left as is.
        rtc.runOnMain(RoomLeaveTask(rtc, SdkRuntime.rtc.currentRoomId, 1))
    }

    /** 同房已 join 时补绑 center，否则重新预览 */
    fun ensurePreview(room: LiveFeedRoom, view: TextureView?) {
        if (!room.hasPreviewCredentials) return
        // The same room with a ready engine is marked active. If a stream exists it only rebinds;
        // otherwise it falls through to rejoin.
        if (SdkRuntime.rtc.currentRoomId == room.roomId && SdkRuntime.rtc.engineReady) {
            activeRoomId = room.roomId
            if (SdkRuntime.rtc.isStreamReady()) {
                softRebindCenter(room, view)
                return
            }
            LiveLog.info(TAG, "ensurePreview rejoin room=${room.roomId} (surface missing)")
        }
        // Non-forced preview, so playPreview may still promote Ex or wait on a pending feed
        // instead of joining.
        playPreview(room, view)
    }

    /** 双流兜底：软换绑、Ex 补帧、晋升预载，最后强制主通道预览 */
    fun completeDualFallback(room: LiveFeedRoom, view: TextureView?): Boolean {
        // The steps escalate in order: check, rebind, Ex fallback tasks, promotion, wait on an
        // active feed, and last a forced primary preview. Each step returns as soon as the room
        // reads ready.
        if (isStreamReadyFor(room.roomId) || isFeedStreamReady(room.roomId)) {
            softRebindCenter(room, view)
            return true
        }
        softRebindCenter(room, view)
        if (isStreamReadyFor(room.roomId) || isFeedStreamReady(room.roomId)) {
            LiveLog.info(TAG, "dual_fallback soft_rebind_ok room=${room.roomId}")
            return true
        }
        val rtc = SdkRuntime.rtc
        // A remote uid of 0 is treated as having none, which skips the Ex fallback tasks.
        val myUid = rtc.exChannels.getRemoteUid(room.roomId)
        val hasMyUid = SdkRuntime.rtc.hasExConnection(room.roomId) && myUid != 0
        if (hasMyUid) {
            // The BooleanRefs act as out-parameters for the tasks. nativeHot.element is read right
            // after runOnMain returns; if it is false, the method moves on to promotion.
            val activated = Ref.BooleanRef()
            rtc.runOnMain(DualFallbackTask(rtc, activated, room.roomId))
            softRebindCenter(room, view)
            val nativeHot = Ref.BooleanRef()
            rtc.runOnMain(DualFallbackTask(rtc, room.roomId, nativeHot))
            if (nativeHot.element) {
                softRebindCenter(room, view)
                LiveLog.info(TAG, "dual_fallback synthesize_frame room=${room.roomId} uid=$myUid")
                return isStreamReadyFor(room.roomId) || isFeedStreamReady(room.roomId)
            }
        }
        if (activatePreloaded(room)) {
            FeedAcceptTrace.playerActivatePreloaded(room.roomId, true)
            softRebindCenter(room, view)
            if (isStreamReadyFor(room.roomId) || isFeedStreamReady(room.roomId)) {
                LiveLog.info(TAG, "dual_fallback soft_rebind_after_promote room=${room.roomId}")
                return true
            }
        }
        // An active feed is left to deliver a frame instead of being torn down, so the result is
        // false with no forced join.
        if (SdkRuntime.rtc.isFeedActive(room.roomId)) {
            LiveLog.info(TAG, "dual_fallback keep_ex_wait_frame room=${room.roomId}")
            FeedAcceptTrace.playerPlayPreview(room.roomId, "dual_fallback_wait_physical_frame")
            return false
        }
        LiveLog.info(TAG, "dual_fallback → forcePrimary room=${room.roomId} reason=no_ex_slot")
        FeedAcceptTrace.playerPlayPreview(room.roomId, "dual_fallback")
        // Last resort: forcePrimary queues a leave, then schedules a fresh primary join on this
        // texture.
        playPreview(room, view, forcePrimary = true)
        // Only primary readiness counts here, since the forced path does not use Ex.
        return isStreamReadyFor(room.roomId)
    }

    companion object {
        private const val TAG = "LivePlayer"
    }
}
