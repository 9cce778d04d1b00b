/*
 * Drives a vertically paged live-room feed. It holds the room list and the settled index, fetches
 * pages from FeedRoomSource, and keeps the pager, player and LiveSdk session pointed at the room
 * in the center slot. Rooms arrive through refreshRecommend, loadMore, findOrLoadRoomInCurrentPool
 * or applyRoomPool, which replace or extend the list via submitRooms and appendRooms;
 * settleOnIndex then binds the stream, sets covers, schedules neighbor preloads and further
 * paging. Every async page result is checked against the dataSourceGeneration counter and
 * navContext, so replies for an invalidated or switched pool are dropped, and separate counters do
 * the same for idle preload and live-status checks. attach must run first to wire pager and
 * session callbacks, and detach unwires them and resets all state.
 */
package com.zb.live.sdk.feed

import android.os.Looper
import android.view.TextureView
import android.view.View
import com.zb.live.sdk.container.LiveContainerMode
import com.zb.live.sdk.player.LivePlayerController
import core.LiveSdk
import app.logging.LiveLog
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The pager holds slot 1 as the center (the texture the center stream binds to) and slots 0 and 2
 * as the previous and next neighbors used by idle preload. When recommendEnabled is false, no
 * recommend fetch, recommend load-more or pull-to-refresh ever runs.
 */
class LiveFeedController(
    internal val pager: LiveFeedPager,
    internal val player: LivePlayerController,
    private val recommendEnabled: Boolean = true,
) {

    companion object {
        internal const val DISCOVER_PAGE_SIZE = 20
        /**
         * Delay before scheduleDualPromoteFallback retries activating or previewing a room whose
         * dual preload had not promoted in time.
         */
        internal const val DUAL_PROMOTE_FALLBACK_MS = 1500L
        internal const val FOLLOW_REC_PAGE_SIZE = 20
        /**
         * maybeLoadMore fetches the next page once the settled index is within this many rooms of
         * the end: with 20 rooms, index 15 triggers it (15 >= 20 - 5) and index 14 does not.
         */
        private const val LOAD_THRESHOLD = 5
        internal const val RECOMMEND_PAGE_SIZE = 15
        private const val TAG = "LiveFeed"
    }

    /** 购买后跳转时按页查找目标房间所用的请求快照。 */
    data class PurchasedRoomLookupRequest(
        val context: FeedNavContext,
        val generation: Int,
        val page: Int,
        val poolToken: String,
    )

    /**
     * Allows only one page fetch at a time across loadMore and findOrLoadRoomInCurrentPool. It is
     * cleared by invalidateDataSourceRequests or by a result whose generation still matches.
     */
    @Volatile
    internal var loadingMore = false

    /**
     * Mirrors the list the pager shows. submitRooms replaces it whole, and appendRooms extends it
     * after dropping ids already present.
     */
    internal val rooms: MutableList<LiveFeedRoom> = mutableListOf()

    /**
     * -1 means no room is settled. Forced settles reset it to -1 first, so settleOnIndex treats
     * the target as a new index and drops the room's cached live-access entry while the guard is
     * required.
     */
    internal var currentIndex = -1

    /**
     * Mirrored into the pager in attach and setRoomSwipeEnabled; while false, settleOnIndex
     * ignores every settle that is not forced.
     */
    private var scrollEnabled = true

    /**
     * Paging cursor of the active pool: the next fetch asks for poolPage + 1 with this token, and
     * the fields are overwritten from each accepted page.
     */
    internal var poolToken = ""
    internal var poolPage = 0
    internal var hasMore = true

    @Volatile
    internal var navContext: FeedNavContext = FeedNavContext.RECOMMEND

    /**
     * Per-room video mask state written through TicketMaskStore and read back by the pager; a
     * missing key reads as null, meaning not yet reported.
     */
    internal val resolvedTicketMasks = mutableMapOf<String, Boolean>()
    /**
     * Until setGlobalLiveAccess runs, resolved is false; the mode is only ever "paid" or "free".
     */
    private var globalLiveAccessMode = "paid"
    private var globalLiveAccessEntitled = false
    private var globalLiveAccessResolved = false
    /**
     * Per-room entitlement reported by setRoomLiveAccess. It is wiped when the guard becomes
     * required, and an entry is removed when a different index is settled under the guard, so
     * entitlement has to be reported again before the mask lifts.
     */
    internal val resolvedRoomLiveAccess = mutableMapOf<String, Boolean>()

    /**
     * Arguments are the loaded rooms, hasMore and poolPage.
     */
    internal var onRoomsLoaded: ((List<LiveFeedRoom>, Boolean, Int) -> Unit)? = null
    /**
     * Arguments are the newly added rooms, the total room count, hasMore and poolPage.
     */
    private var onRoomsAppended: ((List<LiveFeedRoom>, Int, Boolean, Int) -> Unit)? = null
    private var onRoomChanged: ((LiveFeedRoom, Int) -> Unit)? = null
    private var onSnapInRoomMode: ((LiveFeedRoom, Int) -> Unit)? = null

    internal var onRecommendLoadFailed: ((Throwable?) -> Unit)? = null
    internal var onRecommendRoomClosed: ((LiveFeedRoom, Int) -> Unit)? = null

    fun getOnRecommendLoadFailed(): ((Throwable?) -> Unit)? = onRecommendLoadFailed
    fun setOnRecommendLoadFailed(value: ((Throwable?) -> Unit)?) { onRecommendLoadFailed = value }
    fun getOnRecommendRoomClosed(): ((LiveFeedRoom, Int) -> Unit)? = onRecommendRoomClosed
    fun setOnRecommendRoomClosed(value: ((LiveFeedRoom, Int) -> Unit)?) { onRecommendRoomClosed = value }
    internal var onEnterClick: ((LiveFeedRoom) -> Unit)? = null
    internal var onPagerScrollMotion: ((Int) -> Unit)? = null

    internal var onRefreshStateChanged: ((Boolean) -> Unit)? = null
    internal var onPageOffsetChanged: ((Int, Float, Int, Int) -> Unit)? = null
    private var onCoversVisibilityChanged: ((Boolean) -> Unit)? = null

    /**
     * A null provider or a null result counts as FEED in most checks; onFeedTabResumed and
     * onPrimaryFirstFrame act only on an explicit ROOM.
     */
    internal var modeProvider: (() -> LiveContainerMode?)? = null

    private var loadJob: Job? = null
    internal var loadMoreJob: Job? = null

    /**
     * Set only by a non-initial refresh. It blocks re-entry, and whoever clears it also sends
     * onRefreshStateChanged(false) to close the indicator.
     */
    @Volatile
    internal var refreshingRecommend = false
    private var preloadJob: Job? = null
    /**
     * Bumped by cancelIdlePreload; a delayed preload job compares its captured value after the
     * delay and gives up on a mismatch.
     */
    internal var preloadGeneration = 0
    private var recommendStatusJob: Job? = null
    /**
     * Bumped by cancelRecommendStatusCheck, so a live-status reply for a room the user has already
     * left is discarded on the main thread.
     */
    internal var recommendStatusGeneration = 0
    private var coverPrefetchJob: Job? = null
    private val streamSettler = FeedStreamSettler(player)

    /** 拖动期间不做空闲预加载。 */
    internal var pagerDragging = false

    /**
     * Outcome of the last full settle. onPrimaryFirstFrame later upgrades primaryReady, and it is
     * cleared when the current room closes or a purchased jump needs fresh playback.
     */
    @Volatile
    private var lastSettleResult: FeedStreamSettler.Result? = null

    private var dualFallbackJob: Job? = null
    /**
     * Incremented on every pool change; each async page request captures it together with
     * navContext and applies its result only if both still match.
     */
    internal val dataSourceGeneration = AtomicInteger(0)
    /**
     * Snapshot of the recommend pool, with its index, page and token, taken when applyRoomPool
     * switches away; restoreRecommendNav brings it back.
     */
    private var recommendRoomsBackup: List<LiveFeedRoom>? = null
    private var recommendIndexBackup = -1
    private var recommendPageBackup = 0
    private var recommendTokenBackup = ""

    /**
     * Both parts must match. A request that captured generation 3 is rejected after a refresh
     * moves the counter to 4, and also if the pool context changed under the same generation.
     */
    internal fun isCurrentDataSource(generation: Int, context: FeedNavContext): Boolean =
        generation == dataSourceGeneration.get() && context == navContext

    /**
     * The counter is bumped before the jobs are cancelled, so a job already past its fetch fails
     * the generation check. loadingMore is reset here because a stale job's main-thread block is
     * skipped and would never clear it.
     */
    private fun invalidateDataSourceRequests() {
        dataSourceGeneration.incrementAndGet()
        loadJob?.cancel()
        loadJob = null
        loadMoreJob?.cancel()
        loadMoreJob = null
        loadingMore = false
        if (refreshingRecommend) {
            refreshingRecommend = false
            onRefreshStateChanged?.invoke(false)
        }
        cancelCoverPrefetch()
    }

    /**
     * Installs the pager's query callbacks, which read this controller's maps and player state,
     * along with the session and engine listeners. It must run before any settle, because covers
     * and masks are answered through these callbacks.
     */
    fun attach() {
        pager.setCenterStreamReady { roomId -> player.isFeedStreamReady(roomId) }
        pager.setNeighborVideoReady(NeighborVideoCheck(this))
        pager.setTicketVideoMaskState { roomId -> resolvedTicketMasks[roomId] }
        pager.setAppLiveAccessGuardRequired { isAppLiveAccessGuardRequired() }
        pager.setRoomLiveAccessState { roomId -> resolvedRoomLiveAccess[roomId] }
        // The RTC side reports each room's video mask; the pager reads it back per room.
        LiveSdk.session().onVideoMaskChanged = TicketMaskStore(this)
        LiveSdk.session().onPrimaryFirstFrame = { roomId -> onPrimaryFirstFrame(roomId) }
        val secondarySession = LiveSdk.session()
        val onSecondaryFrame: ((String) -> Unit)? = { roomId -> onFeedSecondaryFirstFrame(roomId) }
        // Engine callbacks are re-posted through session.post before they reach the controller's
        // handlers.
        secondarySession.engine.secondaryFirstFrameListener = { roomId ->
            secondarySession.post { onSecondaryFrame?.invoke(roomId) }
        }
        val streamSession = LiveSdk.session()
        val onStreamState: ((String) -> Unit)? = { roomId -> updateCoversForRoom(roomId) }
        streamSession.engine.streamStateListener = { roomId ->
            streamSession.post { onStreamState?.invoke(roomId) }
        }
        // The listener goes in after the query callbacks, so the first pager events can already
        // query stream and access state.
        pager.setListener(PagerEventListener(this))
        pager.setScrollEnabled(scrollEnabled)
        syncPullRefreshEnabled()
        pager.setVisibility(View.VISIBLE)
    }

    /**
     * Invalidation comes first, so in-flight page results are dropped before the state they would
     * write is reset.
     */
    fun detach() {
        pagerDragging = false
        invalidateDataSourceRequests()
        cancelRecommendStatusCheck()
        refreshingRecommend = false
        cancelIdlePreload()
        dualFallbackJob?.cancel()
        dualFallbackJob = null
        val secondarySession = LiveSdk.session()
        val onSecondaryFrame: ((String) -> Unit)? = null
        // The engine listeners are replaced with wrappers around a null handler, so later engine
        // events post nothing that reaches this controller.
        secondarySession.engine.secondaryFirstFrameListener = { roomId ->
            secondarySession.post { onSecondaryFrame?.invoke(roomId) }
        }
        val streamSession = LiveSdk.session()
        val onStreamState: ((String) -> Unit)? = null
        streamSession.engine.streamStateListener = { roomId ->
            streamSession.post { onStreamState?.invoke(roomId) }
        }
        LiveSdk.session().onPrimaryFirstFrame = null
        LiveSdk.session().onVideoMaskChanged = null
        resolvedTicketMasks.clear()
        resolvedRoomLiveAccess.clear()
        globalLiveAccessResolved = false
        globalLiveAccessMode = "paid"
        globalLiveAccessEntitled = false
        pager.setTicketVideoMaskState(null)
        pager.setAppLiveAccessGuardRequired(null)
        pager.setRoomLiveAccessState(null)
        // Playback stops before the room list and cursor are cleared; the controller returns to an
        // empty recommend state with no saved recommend backup.
        player.stop()
        currentIndex = -1
        poolToken = ""
        poolPage = 0
        hasMore = true
        navContext = FeedNavContext.RECOMMEND
        recommendRoomsBackup = null
        recommendIndexBackup = -1
        rooms.clear()
        pager.setListener(null)
        pager.setVisibility(View.GONE)
    }

    // ─── 桥接 ─────────────────────────────────────────────────────

    fun setModeProvider(provider: (() -> LiveContainerMode?)?) {
        modeProvider = provider
    }

    /**
     * Slot 1 is the center slot, the one settleOnIndex and bindCenterStream bind to.
     */
    fun centerSlotTexture(): TextureView? = pager.slotTexture(1)

    fun setEntitlementLoading(roomId: String, requestId: String, scoped: Boolean) {
        pager.setEntitlementLoading(roomId, requestId, scoped)
    }

    /**
     * Calls off the main thread re-post themselves through pager.post. Any mode other than "paid"
     * is stored as "free".
     */
    fun setGlobalLiveAccess(mode: String, entitled: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { setGlobalLiveAccess(mode, entitled) }
            return
        }
        val wasGuardRequired = isAppLiveAccessGuardRequired()
        globalLiveAccessResolved = true
        globalLiveAccessMode = if (mode == "paid") {
            "paid"
        } else {
            "free"
        }
        globalLiveAccessEntitled = entitled
        val isGuardRequired = isAppLiveAccessGuardRequired()
        // When the guard switches from not required to required, every cached per-room entitlement
        // is discarded, so each room must be re-confirmed.
        if (isGuardRequired && !wasGuardRequired) {
            resolvedRoomLiveAccess.clear()
        }
        val roomId = currentRoomOrNull()?.roomId
        if (roomId != null) {
            // A room with no entry counts as not entitled, so under the guard the current room is
            // masked until setRoomLiveAccess reports true for it.
            val roomEntitled = resolvedRoomLiveAccess[roomId] == true
            LiveSdk.session().setLiveAccessMask(
                roomId,
                isGuardRequired && !roomEntitled,
            )
        }
        pager.refreshCoverState()
    }

    /**
     * Blank ids are dropped before the thread hop. Only the cache and the covers change here; the
     * session mask is recomputed at the next settle or global update.
     */
    fun setRoomLiveAccess(roomId: String, entitled: Boolean) {
        if (roomId.isBlank()) return
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { setRoomLiveAccess(roomId, entitled) }
            return
        }
        resolvedRoomLiveAccess[roomId] = entitled
        pager.refreshCoverState()
    }

    /**
     * The answer depends on whether global access has been resolved at all; detach resets that
     * flag to false.
     */
    internal fun isAppLiveAccessGuardRequired(): Boolean =
        AppLiveAccessRevealPolicy.requiresGuard(
            globalLiveAccessResolved,
            globalLiveAccessMode,
            globalLiveAccessEntitled,
        )

    fun clearEntitlementLoading() {
        pager.clearEntitlementLoading()
    }

    /**
     * True only when the last full settle was on this room and its primary stream has been
     * confirmed ready; with no settle result yet, it is false.
     */
    fun isStreamSettledOn(room: LiveFeedRoom): Boolean =
        lastSettleResult?.let { it.roomId == room.roomId && it.primaryReady } == true

    fun lastStreamSettleResult(): FeedStreamSettler.Result? = lastSettleResult

    fun isPrimaryAligned(room: LiveFeedRoom): Boolean = LiveSdk.session().primaryRoomId == room.roomId

    fun getOnRoomsLoaded(): ((List<LiveFeedRoom>, Boolean, Int) -> Unit)? = onRoomsLoaded

    fun setOnRoomsLoaded(value: ((List<LiveFeedRoom>, Boolean, Int) -> Unit)?) {
        onRoomsLoaded = value
    }

    fun getOnRoomsAppended(): ((List<LiveFeedRoom>, Int, Boolean, Int) -> Unit)? = onRoomsAppended

    fun setOnRoomsAppended(value: ((List<LiveFeedRoom>, Int, Boolean, Int) -> Unit)?) {
        onRoomsAppended = value
    }

    fun getOnRoomChanged(): ((LiveFeedRoom, Int) -> Unit)? = onRoomChanged

    fun setOnRoomChanged(value: ((LiveFeedRoom, Int) -> Unit)?) {
        onRoomChanged = value
    }

    fun getOnSnapInRoomMode(): ((LiveFeedRoom, Int) -> Unit)? = onSnapInRoomMode

    fun setOnSnapInRoomMode(value: ((LiveFeedRoom, Int) -> Unit)?) {
        onSnapInRoomMode = value
    }

    fun getOnEnterClick(): ((LiveFeedRoom) -> Unit)? = onEnterClick

    fun setOnEnterClick(value: ((LiveFeedRoom) -> Unit)?) {
        onEnterClick = value
    }

    fun getOnPagerScrollMotion(): ((Int) -> Unit)? = onPagerScrollMotion

    fun setOnPagerScrollMotion(value: ((Int) -> Unit)?) {
        onPagerScrollMotion = value
    }

    fun getOnRefreshStateChanged(): ((Boolean) -> Unit)? = onRefreshStateChanged

    fun setOnRefreshStateChanged(value: ((Boolean) -> Unit)?) {
        onRefreshStateChanged = value
    }

    fun getOnPageOffsetChanged(): ((Int, Float, Int, Int) -> Unit)? = onPageOffsetChanged

    fun setOnPageOffsetChanged(value: ((Int, Float, Int, Int) -> Unit)?) {
        onPageOffsetChanged = value
    }

    fun getOnCoversVisibilityChanged(): ((Boolean) -> Unit)? = onCoversVisibilityChanged

    fun setOnCoversVisibilityChanged(value: ((Boolean) -> Unit)?) {
        onCoversVisibilityChanged = value
    }

    fun getModeProvider(): (() -> LiveContainerMode?)? = modeProvider

    // ─── 公开 API ─────────────────────────────────────────────────

    fun navContext(): FeedNavContext = navContext

    /**
     * Returns null for -1 or for an index past the end of the list.
     */
    fun currentRoomOrNull(): LiveFeedRoom? =
        if (currentIndex >= 0) rooms.getOrNull(currentIndex) else null

    /**
     * Maps the unset value -1 to 0 for callers that need a valid pager position.
     */
    fun currentPagerIndex(): Int = currentIndex.coerceAtLeast(0)

    fun findRoomById(roomId: String): LiveFeedRoom? = rooms.firstOrNull { it.roomId == roomId }

    fun roomIdsSnapshot(): List<String> = rooms.map { it.roomId }

    /**
     * The initial load bypasses refreshRecommend's guards and never shows the refresh indicator.
     */
    fun loadInitial() {
        if (!recommendEnabled) return
        refreshRecommend(isInitial = true)
    }

    /**
     * A manual refresh runs only when no refresh is in flight, the recommend pool is active and
     * the container is in FEED mode, where a null mode counts as FEED.
     */
    fun refreshRecommend(isInitial: Boolean = false) {
        if (!recommendEnabled) return
        if (!isInitial) {
            if (refreshingRecommend) return
            if (navContext != FeedNavContext.RECOMMEND) return
            if ((modeProvider?.invoke() ?: LiveContainerMode.FEED) != LiveContainerMode.FEED) return
        }
        // Invalidation runs before the flag is set, because invalidateDataSourceRequests resets
        // refreshingRecommend and would cancel the new indicator.
        invalidateDataSourceRequests()
        cancelRecommendStatusCheck()
        if (!isInitial) {
            refreshingRecommend = true
            onRefreshStateChanged?.invoke(true)
        }
        navContext = FeedNavContext.RECOMMEND
        recommendRoomsBackup = null
        poolToken = ""
        poolPage = 0
        hasMore = true
        // The generation is captured after invalidation, so only this request's result can match
        // it.
        val generation = dataSourceGeneration.get()
        loadJob = LiveSdk.scope.launch(Dispatchers.IO) {
            var failure: Throwable? = null
            // Cancellation is rethrown so a cancelled job is not reported as a load failure; any
            // other exception becomes the failure passed to onRecommendLoadFailed.
            val page = try {
                FeedRoomSource.fetchPage(FeedNavContext.RECOMMEND, 1, "")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failure = e
                null
            }
            withContext(Dispatchers.Main) {
                // A stale result is dropped without touching the indicator, because the
                // invalidation that made it stale already closed it.
                if (!isCurrentDataSource(generation, FeedNavContext.RECOMMEND)) return@withContext
                if (refreshingRecommend) {
                    refreshingRecommend = false
                    onRefreshStateChanged?.invoke(false)
                }
                if (page == null) {
                    onRecommendLoadFailed?.invoke(failure)
                    return@withContext
                }
                // Page 1 was just fetched, so later load-more calls ask for page 2 with the
                // returned token.
                poolPage = 1
                poolToken = page.poolToken
                hasMore = page.hasMore
                // The current room keeps its place if it appears in the new list; otherwise the
                // old position is clamped. For example, currentIndex 7 against a 5-room list gives
                // 4.
                val targetIndex = resolveRefreshTargetIndex(page.rooms)
                submitRooms(page.rooms, targetIndex)
                onRoomsLoaded?.invoke(page.rooms, hasMore, poolPage)
                if (page.rooms.isNotEmpty()) {
                    // Reset to -1 so the forced settle treats the target as a new index even when
                    // the position is unchanged.
                    currentIndex = -1
                    settleOnIndex(targetIndex, page.rooms[targetIndex], forceSnap = true)
                }
            }
        }
    }

    /**
     * 先在当前池内对齐目标房间；未命中时等待进行中的分页，再按页继续加载查找。
     * The pager is aligned only while [isCurrent] holds, so a lookup that a newer enter overtook
     * leaves it where it is.
     */
    suspend fun findOrLoadRoomInCurrentPool(
        roomId: String,
        maxLookupPages: Int,
        context: FeedNavContext? = null,
        isCurrent: () -> Boolean = { true },
    ): LiveFeedRoom? {
        // Runs on the main thread and aligns only while the lookup's context is still the active
        // pool and isCurrent holds; otherwise it reports no match without moving the pager.
        suspend fun alignIfPresent(): LiveFeedRoom? = withContext(Dispatchers.Main) {
            val targetContext = context ?: navContext
            val index = rooms.indexOfFirst { it.roomId == roomId }
            if (index < 0 || targetContext != navContext || !isCurrent()) {
                null
            } else {
                alignPurchasedRoomTarget(index, targetContext)
                rooms[index]
            }
        }

        alignIfPresent()?.let { return it }
        // An in-flight load-more is read on the main thread and awaited, so the rooms it brings
        // are searched before this lookup fetches a page of its own.
        val inFlight = withContext(Dispatchers.Main) { if (loadingMore) loadMoreJob else null }
        inFlight?.join()
        alignIfPresent()?.let { return it }

        // The number of extra pages fetched while searching is bounded by `maxLookupPages`, so a
        // missing room cannot page through the whole pool.
        val maxPages = PurchasedRoomJumpPolicy.INSTANCE.boundedLookupPages(maxLookupPages)
        for (pageOffset in 0 until maxPages) {
            // Built on the main thread, where it also claims loadingMore. If no pages remain or
            // another fetch holds the flag, the lookup ends with null.
            val request = withContext(Dispatchers.Main) {
                if (!hasMore || loadingMore) return@withContext null
                loadingMore = true
                PurchasedRoomLookupRequest(navContext, dataSourceGeneration.get(), poolPage + 1, poolToken)
            } ?: return null
            val page = try {
                withContext(Dispatchers.IO) {
                    FeedRoomSource.fetchPage(request.context, request.page, request.poolToken)
                }
            } catch (e: CancellationException) {
                // NonCancellable lets this cleanup run inside a cancelled coroutine. The flag is
                // cleared only if the request is still current, because after an invalidation it
                // may belong to a newer fetch.
                withContext(NonCancellable + Dispatchers.Main) {
                    if (isCurrentDataSource(request.generation, request.context)) {
                        loadingMore = false
                    }
                }
                throw e
            }
            // The page is applied as in loadMore, and the room is searched only after appending,
            // so a match in this page is aligned at once.
            val found = withContext(Dispatchers.Main) {
                if (!isCurrentDataSource(request.generation, request.context)) return@withContext null
                loadingMore = false
                if (page == null) return@withContext null
                poolPage = page.page
                poolToken = page.poolToken
                hasMore = page.hasMore
                appendRooms(page.rooms)
                val index = rooms.indexOfFirst { it.roomId == roomId }
                if (index < 0 || !isCurrent()) {
                    null
                } else {
                    alignPurchasedRoomTarget(index, context ?: navContext)
                    rooms[index]
                }
            }
            if (found != null) return found
            // A missing page ends the search; otherwise the loop fetches the next page until
            // maxPages are used.
            if (page == null) return null
        }
        return null
    }

    /**
     * Returns false for an unknown id and true for any known room, including one already closed,
     * which is left untouched. A live room is replaced by a closed copy in both the list and the
     * recommend backup.
     */
    fun markRoomClosed(roomId: String): Boolean {
        val index = rooms.indexOfFirst { it.roomId == roomId }
        if (index < 0) return false
        val room = rooms[index]
        if (!room.isLive) return true
        val closedRoom = room.copy(isLive = false)
        rooms[index] = closedRoom
        recommendRoomsBackup = recommendRoomsBackup?.map {
            if (it.roomId == roomId) it.copy(isLive = false) else it
        }
        resolvedTicketMasks.remove(roomId)
        pager.updateRoom(index, closedRoom)
        // If the closed room is the one being watched, preload, fallback and playback stop, and
        // the covers stay up, because no stream will come.
        if (index == currentIndex) {
            cancelIdlePreload()
            dualFallbackJob?.cancel()
            dualFallbackJob = null
            player.cancelPreload()
            player.stop()
            lastSettleResult = null
            setKeepCoversVisible(true)
        }
        LiveLog.info(TAG, "markRoomClosed room=$roomId index=$index")
        return true
    }

    /**
     * Does nothing while the recommend pool is already active.
     */
    fun restoreRecommendNav(preview: Boolean = true) {
        if (navContext == FeedNavContext.RECOMMEND) return
        invalidateDataSourceRequests()
        navContext = FeedNavContext.RECOMMEND
        syncPullRefreshEnabled()
        hasMore = true
        cancelIdlePreload()
        player.cancelPreload()

        // An empty backup counts as no backup.
        val backupRooms = recommendRoomsBackup?.takeIf { it.isNotEmpty() }
        val backupIndex = recommendIndexBackup
        recommendRoomsBackup = null
        recommendIndexBackup = -1

        if (backupRooms != null) {
            // The other pool overwrote the paging state, so the recommend page and token come
            // back with the rooms.
            poolPage = recommendPageBackup
            poolToken = recommendTokenBackup
            submitRooms(backupRooms, 0)
            // The saved index is clamped to the restored list, so 12 saved against 10 rooms
            // becomes 9; without a saved index the current one is clamped instead.
            val idx = if (backupIndex >= 0) {
                backupIndex.coerceIn(0, backupRooms.lastIndex)
            } else {
                currentIndex.coerceIn(0, backupRooms.lastIndex)
            }
            ensurePagerAligned(idx)
            // With preview, a forced settle restarts playback. Without it, only the index is
            // restored, while playback stops, preview is paused and the covers stay up.
            if (preview) {
                currentIndex = -1
                settleOnIndex(idx, backupRooms[idx], forceSnap = true)
            } else {
                currentIndex = idx
                player.stop()
                LiveSdk.session().setPreviewPaused(true)
                setKeepCoversVisible(true)
            }
            LiveLog.info(TAG, "restoreRecommendNav from backup size=${backupRooms.size} index=$idx preview=$preview")
            return
        }

        // Without a backup, preview triggers a fresh recommend load; the other pool's rooms remain
        // in the list until that page arrives.
        if (preview) {
            if (recommendEnabled) {
                loadInitial()
            }
        } else {
            player.stop()
            LiveSdk.session().setPreviewPaused(true)
        }
    }

    /**
     * A suspend function because a preview of a non-recommend pool waits for the center slot's
     * layout before settling.
     */
    suspend fun applyRoomPool(
        roomList: List<LiveFeedRoom>,
        startRoomId: String,
        context: FeedNavContext,
        preview: Boolean = false,
        poolPage: Int = 1,
        hasMore: Boolean = false,
    ) {
        invalidateDataSourceRequests()
        cancelRecommendStatusCheck()
        // A backup is saved only when leaving a non-empty recommend pool, so switching between two
        // other pools keeps the earlier recommend snapshot.
        if (navContext == FeedNavContext.RECOMMEND && rooms.isNotEmpty()) {
            recommendRoomsBackup = rooms.toList()
            recommendIndexBackup = currentIndex.coerceAtLeast(0)
            recommendPageBackup = this.poolPage
            recommendTokenBackup = poolToken
        }
        navContext = context
        syncPullRefreshEnabled()
        this.poolPage = poolPage
        // Recommend always allows paging, the three paged pools take the caller's hasMore, and
        // every other context is treated as a single page.
        this.hasMore = when (context) {
            FeedNavContext.RECOMMEND -> true
            FeedNavContext.DISCOVER_FEED,
            FeedNavContext.FOLLOW_RECOMMEND,
            FeedNavContext.FOLLOWING,
            -> hasMore
            else -> false
        }
        // Only the recommend pool clears the token here.
        if (context == FeedNavContext.RECOMMEND) {
            this.poolToken = ""
        }
        cancelIdlePreload()
        player.cancelPreload()
        // Duplicate ids keep their first occurrence, and a missing start room falls back to index
        // 0: for example, [a,b,a,c] with start c becomes [a,b,c] at index 2.
        val unique = roomList.distinctBy { it.roomId }
        val index = unique.indexOfFirst { it.roomId == startRoomId }.takeIf { it >= 0 } ?: 0
        submitRooms(unique, index)
        // In preview, a forced settle starts playback, using ROOM video mode for non-recommend
        // pools; otherwise only the pager and currentIndex are aligned.
        if (preview && unique.isNotEmpty()) {
            prepareAlternatePoolEnter(context, startRoomId)
            currentIndex = -1
            settleOnIndex(
                index,
                unique[index],
                forceSnap = true,
                videoModeOverride = poolVideoSettleMode(context),
            )
        } else {
            ensurePagerAligned(index)
        }
        FeedAcceptTrace.feedNavContext(context, unique.size, startRoomId)
        auditVideo(
            "pool_apply",
            startRoomId,
            extra = "preview=$preview size=${unique.size} index=$index list=[${FeedAcceptTrace.roomListSnapshot(unique.map { it.roomId }, index)}]",
        )
        LiveLog.info(
            TAG,
            "applyRoomPool context=$context preview=$preview size=${unique.size} start=$startRoomId index=$index",
        )
    }

    /**
     * The primary-ready flag is reported only when a primary room id is set.
     */
    fun auditVideo(phase: String, targetRoomId: String, sessionRoomId: String = "", extra: String = "") {
        val primaryRoomId = LiveSdk.session().primaryRoomId ?: ""
        val secondaryRoomId = LiveSdk.session().secondaryRoomId()
        FeedAcceptTrace.videoAudit(
            phase,
            navContext.bridgeName(),
            currentIndex,
            targetRoomId,
            primaryRoomId,
            secondaryRoomId ?: "",
            sessionRoomId,
            !primaryRoomId.isBlank() && player.isStreamReadyFor(primaryRoomId),
            player.isFeedStreamReady(targetRoomId),
            extra,
        )
    }

    /**
     * Off the main thread, the call re-posts itself; the layout request lets the center slot be
     * measured before a stream is bound to it.
     */
    fun ensurePagerVisibleForEnter() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { ensurePagerVisibleForEnter() }
            return
        }
        pager.setVisibility(View.VISIBLE)
        pager.requestLayout()
        pager.invalidate()
    }

    /**
     * Skipped in ROOM mode or with an empty list. Otherwise an unset index is clamped to 0 and the
     * center cell is rebound after layout without firing onRoomChanged.
     */
    fun onFeedTabResumed() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            pager.post { onFeedTabResumed() }
            return
        }
        if (modeProvider?.invoke() == LiveContainerMode.ROOM) {
            FeedAcceptTrace.feedTabResumedSkipped("room_mode")
            return
        }
        if (rooms.isEmpty()) {
            FeedAcceptTrace.feedTabResumedSkipped("empty_rooms")
            return
        }
        val index = currentIndex.coerceIn(0, rooms.lastIndex)
        FeedAcceptTrace.feedTabResumed(rooms[index].roomId, index)
        runAfterPagerLayout { resyncVisibleCell(index, false) }
    }

    /**
     * A first frame for any room other than the current one is ignored. With no current room, the
     * frame still updates covers.
     */
    fun onPrimaryFirstFrame(roomId: String) {
        val currentRoomId = currentRoomOrNull()?.roomId
        if (currentRoomId != null && currentRoomId != roomId) {
            FeedAcceptTrace.rtcFirstFrameSkipped(roomId, currentRoomId)
            return
        }
        val settleResult = lastSettleResult
        // primaryReady is upgraded only when the player also reports the stream ready, so
        // isStreamSettledOn does not turn true on the frame event alone.
        if (settleResult != null && settleResult.roomId == roomId &&
            !settleResult.primaryReady && player.isStreamReadyFor(roomId)
        ) {
            lastSettleResult = settleResult.copy(primaryReady = true)
        }
        updateCoversForRoom(roomId)
        // In ROOM mode, the center texture is rebound after layout so the primary stream draws
        // into the current slot.
        if (modeProvider?.invoke() == LiveContainerMode.ROOM && currentRoomId == roomId) {
            val room = findRoomById(roomId)
            if (room != null) {
                runAfterPagerLayout { bindCenterStream(room) }
            }
        }
    }

    /**
     * Callback form: the bind and render refresh wait for the center layout through
     * runAfterPagerLayout.
     */
    fun resyncVideoAfterEnter(room: LiveFeedRoom) {
        ensurePagerVisibleForEnter()
        runAfterPagerLayout {
            bindCenterStream(room)
            val session = LiveSdk.session()
            session.post { session.refreshPrimaryRender() }
        }
    }

    /**
     * Suspending form of resyncVideoAfterEnter, which awaits the center layout before binding.
     */
    suspend fun resyncVideoAfterEnterAwait(room: LiveFeedRoom) {
        ensurePagerVisibleForEnter()
        FeedPagerAlign.awaitCenterLayout(pager)
        bindCenterStream(room)
        val session = LiveSdk.session()
        session.post { session.refreshPrimaryRender() }
    }

    /**
     * A target outside the list returns null and changes nothing; otherwise the pager scrolls and
     * a forced settle follows.
     */
    fun moveByDelta(delta: Int): LiveFeedRoom? {
        val next = currentIndex + delta
        if (next < 0 || next >= rooms.size) return null
        pager.scrollToIndex(next, false)
        val room = rooms[next]
        settleOnIndex(next, room, forceSnap = true)
        return room
    }

    /**
     * Covers are hidden only if roomId is still the current room, so a late reveal for a room
     * already left does nothing.
     */
    fun revealVideoForRoom(roomId: String) {
        val room = currentRoomOrNull() ?: return
        if (room.roomId != roomId) return
        setKeepCoversVisible(false)
    }

    fun syncCoversForRoomId(roomId: String) {
        updateCoversForRoom(roomId)
    }

    fun setRoomSwipeEnabled(enabled: Boolean) {
        scrollEnabled = enabled
        pager.setScrollEnabled(enabled)
    }

    fun refreshCoverState() {
        pager.refreshCoverState()
    }

    /**
     * Aligns the pager and currentIndex without settling a stream, and hides the covers whether or
     * not a stream is ready.
     */
    fun snapToRoom(roomId: String) {
        val idx = rooms.indexOfFirst { it.roomId == roomId }
        if (idx < 0) return
        ensurePagerAligned(idx)
        setKeepCoversVisible(false)
    }

    /**
     * Off the main thread, the call is relaunched on LiveSdk.scope instead of touching the pager
     * directly.
     */
    fun setKeepCoversVisible(keep: Boolean) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            LiveSdk.scope.launch { setKeepCoversVisible(keep) }
            return
        }
        pager.setKeepCoversVisible(keep)
        onCoversVisibilityChanged?.invoke(keep)
    }

    // ─── 内部 ─────────────────────────────────────────────────────

    /** 非推荐池入场前等待中心槽布局完成。 */
    private suspend fun prepareAlternatePoolEnter(context: FeedNavContext, startRoomId: String) {
        // The recommend pool skips the layout wait.
        if (context == FeedNavContext.RECOMMEND) return
        ensurePagerVisibleForEnter()
        FeedPagerAlign.awaitCenterLayout(pager)
        FeedAcceptTrace.videoAudit(
            "pool_enter_pager_ready",
            context.bridgeName(),
            targetRoom = startRoomId,
            extra = "h=${pager.height} w=${pager.width}",
        )
    }

    private fun runAfterPagerLayout(block: () -> Unit) {
        FeedPagerAlign.whenCenterLayoutReady(pager, block)
    }

    /**
     * PurchasedRoomJumpPolicy decides whether playback restarts. When it does, cached access and
     * mask for the target are dropped and the player stops, so the room is resolved and played
     * anew; covers stay up in both cases.
     */
    internal fun alignPurchasedRoomTarget(index: Int, context: FeedNavContext) {
        val inRoomMode = modeProvider?.invoke() == LiveContainerMode.ROOM
        if (PurchasedRoomJumpPolicy.INSTANCE.requiresFreshPlayback(context, inRoomMode, currentIndex, index)) {
            cancelIdlePreload()
            dualFallbackJob?.cancel()
            dualFallbackJob = null
            lastSettleResult = null
            resolvedRoomLiveAccess.remove(rooms[index].roomId)
            resolvedTicketMasks.remove(rooms[index].roomId)
            LiveLog.info(TAG, "purchased_jump_fresh_playback from=$currentIndex to=$index room=${rooms[index].roomId}")
            player.stop()
        }
        ensurePagerVisibleForEnter()
        ensurePagerAligned(index)
        setKeepCoversVisible(true)
    }

    /**
     * New rooms are checked only against rooms already in the list. An empty result changes
     * nothing and fires no callback.
     */
    internal fun appendRooms(list: List<LiveFeedRoom>) {
        val existing = rooms.asSequence().map { it.roomId }.toSet()
        val fresh = list.filter { it.roomId !in existing }
        if (fresh.isEmpty()) return
        rooms.addAll(fresh)
        pager.append(fresh)
        FeedAcceptTrace.poolLoadMore(navContext, poolPage, fresh.size, rooms.size, hasMore)
        onRoomsAppended?.invoke(fresh, rooms.size, hasMore, poolPage)
        LiveLog.info(TAG, "append ctx=$navContext count=${fresh.size} total=${rooms.size} hasMore=$hasMore")
    }

    /**
     * A closed room stops playback. In any mode but ROOM, a paused preview only shows the covers.
     * If the session's primary is already this room, its texture is rebound; otherwise the player
     * previews the room when it has preview credentials.
     */
    internal fun bindCenterStream(room: LiveFeedRoom) {
        if (!room.isLive) {
            player.cancelPreload()
            player.stop()
            setKeepCoversVisible(true)
            pager.refreshCoverState()
            return
        }
        val mode = modeProvider?.invoke()
        if (mode != LiveContainerMode.ROOM) {
            val session = LiveSdk.session()
            if (session.previewPaused) {
                setKeepCoversVisible(true)
                return
            }
        }
        val tex = pager.slotTexture(1)
        if (LiveSdk.session().primaryRoomId == room.roomId) {
            val session = LiveSdk.session()
            session.post { session.bindPrimaryTexture(tex) }
            // Covers stay up until the player reports the primary stream ready.
            setKeepCoversVisible(!player.isStreamReadyFor(room.roomId))
        } else if (room.hasPreviewCredentials) {
            player.ensurePreview(room, tex)
            setKeepCoversVisible(true)
            // While a dual preload or secondary join is still pending, a fallback is armed in case
            // promotion never completes.
            if (player.isDualPreloadPending(room.roomId) || LiveSdk.session().hasPendingSecondary(room.roomId)) {
                scheduleDualPromoteFallback(room, tex)
            }
        } else {
            setKeepCoversVisible(true)
        }
        pager.refreshCoverState()
    }

    private fun cancelCoverPrefetch() {
        coverPrefetchJob?.cancel()
        coverPrefetchJob = null
    }

    /**
     * Bumping the generation also stops a preload job whose delay has already elapsed.
     */
    internal fun cancelIdlePreload() {
        preloadGeneration++
        preloadJob?.cancel()
        preloadJob = null
    }

    private fun cancelRecommendStatusCheck() {
        recommendStatusGeneration++
        recommendStatusJob?.cancel()
        recommendStatusJob = null
    }

    /**
     * The previous check is always cancelled. A new one runs only for a live room in the recommend
     * pool in FEED mode, and a null reply (unknown) or a live result leaves the room alone.
     */
    private fun checkRecommendPreviewStatus(index: Int, room: LiveFeedRoom, mode: LiveContainerMode) {
        cancelRecommendStatusCheck()
        if (mode == LiveContainerMode.FEED && navContext == FeedNavContext.RECOMMEND && room.isLive) {
            val generation = recommendStatusGeneration
            recommendStatusJob = LiveSdk.scope.launch(Dispatchers.IO) {
                val live = FeedRoomSource.isRoomLive(room.roomId) ?: return@launch
                if (live) return@launch
                withContext(Dispatchers.Main) {
                    if (generation != recommendStatusGeneration) return@withContext
                    // onRecommendRoomClosed fires only when markRoomClosed found the room in the
                    // list.
                    if (markRoomClosed(room.roomId)) {
                        onRecommendRoomClosed?.invoke(room, index)
                    }
                }
            }
        }
    }

    /**
     * Out-of-range indexes are ignored. currentIndex is always updated, but the pager snaps only
     * when its own index differs.
     */
    private fun ensurePagerAligned(index: Int) {
        if (index < 0 || index >= rooms.size) return
        val wasDrifted = pager.currentIndex() != index
        currentIndex = index
        if (wasDrifted) {
            pager.snapToIndex(index)
            FeedAcceptTrace.videoAudit(
                "pager_align",
                navContext.bridgeName(),
                index,
                rooms[index].roomId,
                extra = "wasDrifted=true",
            )
        }
    }

    /**
     * Cursor, context and generation are captured before the fetch so the result can be checked
     * and applied to the same pool.
     */
    private fun loadMore() {
        if (!hasMore || loadingMore) return
        if (!recommendEnabled && navContext == FeedNavContext.RECOMMEND) return
        loadingMore = true
        val nextPage = poolPage + 1
        val token = poolToken
        val context = navContext
        val generation = dataSourceGeneration.get()
        // Ids known at request time are filtered out here, and appendRooms filters again against
        // the list as it stands when the result lands.
        val knownRoomIds = rooms.asSequence().map { it.roomId }.toMutableSet()
        loadMoreJob?.cancel()
        loadMoreJob = LiveSdk.scope.launch(Dispatchers.IO) {
            val page = try {
                FeedRoomSource.fetchPage(context, nextPage, token)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                null
            }
            withContext(Dispatchers.Main) {
                if (!isCurrentDataSource(generation, context)) return@withContext
                loadingMore = false
                if (page == null) return@withContext
                poolPage = page.page
                poolToken = page.poolToken
                hasMore = page.hasMore
                appendRooms(page.rooms.filter { it.roomId !in knownRoomIds })
            }
        }
    }

    /**
     * Runs only for contexts that support load-more, when more pages remain and no fetch is in
     * flight.
     */
    private fun maybeLoadMore(index: Int) {
        if (!navContext.supportsLoadMore) return
        if (!hasMore || loadingMore) return
        if (index < rooms.size - LOAD_THRESHOLD) return
        loadMore()
    }

    /**
     * A frame from a neighbor only refreshes the covers. For the current room, covers update if
     * the stream is already ready; otherwise the preloaded stream is activated first.
     */
    internal fun onFeedSecondaryFirstFrame(roomId: String) {
        val currentRoomId = currentRoomOrNull()?.roomId ?: return
        if (currentRoomId != roomId) {
            auditVideo("secondary_frame_neighbor", currentRoomId, extra = "secondaryFrame=$roomId")
            pager.refreshCoverState()
            return
        }
        if (player.isStreamReadyFor(roomId)) {
            updateCoversForRoom(roomId)
            return
        }
        val room = findRoomById(roomId) ?: return
        if (player.activatePreloaded(room)) {
            FeedAcceptTrace.playerActivatePreloaded(roomId, true)
            updateCoversForRoom(roomId)
        } else {
            pager.refreshCoverState()
        }
    }

    /**
     * Non-recommend pools always settle video in ROOM mode; recommend follows the container mode,
     * with FEED as the default.
     */
    private fun poolVideoSettleMode(context: FeedNavContext): LiveContainerMode =
        if (context == FeedNavContext.RECOMMEND) {
            modeProvider?.invoke() ?: LiveContainerMode.FEED
        } else {
            LiveContainerMode.ROOM
        }

    /**
     * Prefetches covers for up to four neighbors at distances 1 and 2, skipping missing rooms and
     * null URLs, so index 0 prefetches only indexes 1 and 2.
     */
    private fun prefetchNeighbors(index: Int) {
        cancelCoverPrefetch()
        val coverUrls = buildList {
            rooms.getOrNull(index - 2)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index - 1)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index + 1)?.coverUrl?.let { add(it) }
            rooms.getOrNull(index + 2)?.coverUrl?.let { add(it) }
        }
        if (coverUrls.isEmpty()) return
        coverPrefetchJob = LiveSdk.scope.launch {
            FeedCoverPrefetcher.prefetch(coverUrls, index)
        }
    }

    /**
     * An empty list gives 0. The current room's position in the new list wins; otherwise the old
     * index is clamped, and with no index set the result is 0.
     */
    internal fun resolveRefreshTargetIndex(list: List<LiveFeedRoom>): Int {
        if (list.isEmpty()) return 0
        val currentRoomId = currentRoomOrNull()?.roomId
        if (currentRoomId != null) {
            val index = list.indexOfFirst { it.roomId == currentRoomId }
            if (index >= 0) return index
        }
        val index = currentIndex
        if (index >= 0) return index.coerceIn(0, list.lastIndex)
        return 0
    }

    /**
     * Realigns and rebinds the center cell without a full settle. onRoomChanged fires only on
     * request, and the primary render is refreshed through the session.
     */
    internal fun resyncVisibleCell(index: Int, notifyRoomChanged: Boolean) {
        if (index < 0 || index >= rooms.size) return
        val room = rooms[index]
        ensurePagerAligned(index)
        bindCenterStream(room)
        if (notifyRoomChanged) {
            onRoomChanged?.invoke(room, index)
        }
        val session = LiveSdk.session()
        session.post { session.refreshPrimaryRender() }
    }

    /**
     * Only one fallback is pending at a time. After the delay it does nothing if the user moved on
     * or the stream became ready; otherwise it tries the preloaded stream first and then a preview
     * on the view captured when it was scheduled.
     */
    private fun scheduleDualPromoteFallback(room: LiveFeedRoom, view: TextureView) {
        dualFallbackJob?.cancel()
        dualFallbackJob = LiveSdk.scope.launch {
            delay(DUAL_PROMOTE_FALLBACK_MS)
            if (currentRoomOrNull()?.roomId != room.roomId || player.isFeedStreamReady(room.roomId)) return@launch
            if (player.activatePreloaded(room)) {
                FeedAcceptTrace.playerActivatePreloaded(room.roomId, true)
            } else {
                player.ensurePreview(room, view)
            }
            updateCoversForRoom(room.roomId)
        }
    }

    /**
     * Nothing is scheduled while dragging. Only neighbors with preview credentials are queued,
     * into slot 0 for the previous room and slot 2 for the next.
     */
    private fun scheduleIdlePreload(index: Int) {
        cancelIdlePreload()
        if (pagerDragging) return
        val targets = buildList {
            rooms.getOrNull(index - 1)?.takeIf { it.hasPreviewCredentials }?.let { add(Triple(it, 0, "idle_prev")) }
            rooms.getOrNull(index + 1)?.takeIf { it.hasPreviewCredentials }?.let { add(Triple(it, 2, "idle_next")) }
        }
        if (targets.isEmpty()) return
        val generation = preloadGeneration
        // Throws IllegalStateException if LiveSdk has no config. A negative configured delay is
        // treated as 0.
        val config = LiveSdk.config ?: throw IllegalStateException("LiveSDK is not initialized")
        val delayMs = config.feedPagerIdlePreloadMs.coerceAtLeast(0L)
        preloadJob = LiveSdk.scope.launch {
            delay(delayMs)
            // Both checks are repeated after the delay, because the user may have moved or started
            // dragging meanwhile.
            if (generation != preloadGeneration || pagerDragging) return@launch
            for ((room, slot, reason) in targets) {
                player.preloadNext(room, pager.slotTexture(slot), reason)
            }
        }
    }

    internal fun settleOnIndex(
        index: Int,
        room: LiveFeedRoom,
        forceSnap: Boolean = false,
        videoModeOverride: LiveContainerMode? = null,
    ) {
        // When swipe is disabled, only forced settles pass; an out-of-range index is ignored.
        if (!scrollEnabled && !forceSnap) return
        if (index < 0 || index >= rooms.size) return
        syncPullRefreshEnabled()
        // videoMode can differ from containerMode when applyRoomPool passes an override for
        // non-recommend pools.
        val videoMode = videoModeOverride ?: (modeProvider?.invoke() ?: LiveContainerMode.FEED)
        val containerMode = modeProvider?.invoke() ?: LiveContainerMode.FEED
        val previousIndex = currentIndex
        // Re-settling on the same index without force only refreshes state: it re-checks live
        // status, rebinds unless in ROOM mode or paused, updates covers, preload and paging, and
        // does not fire onRoomChanged.
        if (index == previousIndex && !forceSnap) {
            checkRecommendPreviewStatus(index, room, containerMode)
            if (containerMode != LiveContainerMode.ROOM && !LiveSdk.session().previewPaused) {
                bindCenterStream(room)
            }
            val feedStreamReady = player.isFeedStreamReady(room.roomId)
            setKeepCoversVisible(!feedStreamReady)
            if (feedStreamReady) {
                FeedAcceptTrace.markSettleReady(room.roomId, "same_index_ready")
            }
            scheduleIdlePreload(index)
            maybeLoadMore(index)
            pager.refreshCoverState()
            return
        }
        // When moving to a different room under the guard, its cached entitlement is dropped, so
        // the room stays masked until access is reported again.
        if (index != previousIndex && isAppLiveAccessGuardRequired()) {
            resolvedRoomLiveAccess.remove(room.roomId)
        }
        cancelIdlePreload()
        dualFallbackJob?.cancel()
        dualFallbackJob = null
        ensurePagerAligned(index)
        checkRecommendPreviewStatus(index, room, containerMode)
        // In FEED video mode with preview paused, the index is recorded and covers shown, but no
        // stream is settled and onRoomChanged does not fire.
        if (videoMode == LiveContainerMode.FEED && LiveSdk.session().previewPaused) {
            currentIndex = index
            setKeepCoversVisible(true)
            LiveLog.info(TAG, "settle skipped preview_paused room=${room.roomId} index=$index")
            return
        }
        val view = pager.slotTexture(1)
        val result = streamSettler.settle(room, view, videoMode)
        // The mask applies only while the guard is required and the room is not confirmed
        // entitled; a missing entry counts as not entitled.
        val masked = isAppLiveAccessGuardRequired() && resolvedRoomLiveAccess[room.roomId] != true
        LiveSdk.session().setLiveAccessMask(room.roomId, masked)
        lastSettleResult = result
        // If the primary stream is not ready but a promotion or pending secondary could still
        // deliver it, a delayed fallback is armed.
        if (!result.primaryReady && (result.promoted ||
                player.isDualPreloadPending(room.roomId) || LiveSdk.session().hasPendingSecondary(room.roomId))
        ) {
            scheduleDualPromoteFallback(room, view)
        }
        val feedStreamReady = player.isFeedStreamReady(room.roomId)
        pager.setCoverWaitStyle(CoverWaitStyle.BLANK_LOADING)
        val keepCovers = !feedStreamReady
        setKeepCoversVisible(keepCovers)
        if (feedStreamReady) {
            FeedAcceptTrace.markSettleReady(
                room.roomId,
                if (result.promoted) "promote_frame_ready" else "settle_stream_ready",
            )
        }
        FeedAcceptTrace.feedSettleDiag(
            index,
            room.roomId,
            LiveSdk.session().primaryRoomId,
            LiveSdk.session().secondaryRoomId(),
            feedStreamReady,
            keepCovers,
            LiveSdk.session().engine.diagnostics(),
        )
        val phase = if (videoMode == LiveContainerMode.ROOM) "room_settle" else "feed_settle"
        auditVideo(
            phase,
            room.roomId,
            extra = "promoted=${result.promoted} streamReady=$feedStreamReady videoMode=$videoMode containerMode=$containerMode",
        )
        // onRoomChanged fires before the ROOM-mode snap callback, and both fire only on this
        // full-settle path.
        onRoomChanged?.invoke(room, index)
        if (containerMode == LiveContainerMode.ROOM) {
            FeedAcceptTrace.roomSwitch(
                "native_settle",
                index,
                room.roomId,
                rtcRoomId = LiveSdk.session().primaryRoomId ?: "",
                listSummary = FeedAcceptTrace.roomListSnapshot(roomIdsSnapshot(), index),
            )
            onSnapInRoomMode?.invoke(room, index)
        }
        // Neighbor work is scheduled last, after the new center room is fully bound.
        prefetchNeighbors(index)
        scheduleIdlePreload(index)
        maybeLoadMore(index)
        pager.refreshCoverState()
        LiveLog.info(
            TAG,
            "settle index=$index room=${room.roomId} videoMode=$videoMode containerMode=$containerMode ready=$feedStreamReady",
        )
    }

    /**
     * The pager target is clamped to the list, or 0 for an empty list; currentIndex is left for
     * the caller to set.
     */
    internal fun submitRooms(list: List<LiveFeedRoom>, index: Int = 0) {
        rooms.clear()
        rooms.addAll(list)
        val target = if (list.isNotEmpty()) index.coerceIn(0, list.lastIndex) else 0
        pager.submit(list, target)
    }

    /**
     * Pull-to-refresh is enabled only for the recommend pool in FEED mode, with a null mode
     * counting as FEED, and only when recommend is enabled.
     */
    private fun syncPullRefreshEnabled() {
        val mode = modeProvider?.invoke() ?: LiveContainerMode.FEED
        pager.setPullRefreshEnabled(
            recommendEnabled && navContext == FeedNavContext.RECOMMEND && mode == LiveContainerMode.FEED,
        )
    }

    /**
     * Covers stay visible until the player reports this room's feed stream ready.
     */
    internal fun updateCoversForRoom(roomId: String) {
        pager.setCoverWaitStyle(CoverWaitStyle.BLANK_LOADING)
        setKeepCoversVisible(!player.isFeedStreamReady(roomId))
    }
}
