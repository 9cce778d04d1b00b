/*
 * A vertical live-room pager that keeps three full-size slot views and moves them by translationY
 * instead of recycling a scrolling list. The slots show the rooms before, at and after index, and
 * each submit, append, update or page change rebinds all three. Touch handling turns a vertical
 * drag past the touch slop into a live offset for the slots. On release it either moves index by
 * one, snaps back, or reports a pull-to-refresh. Cover and mask state for each slot comes from the
 * readiness and access lambdas that the host installs.
 */
package com.zb.live.sdk.feed

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.TextureView
import android.view.ViewConfiguration
import android.widget.FrameLayout
import kotlin.math.abs

/**
 * 竖向直播分页器：三个 [LiveFeedSlotView]，slot 1 为当前房（center），slot 0 / 2 为上一 / 下一房。
 * 拖动超过四分之一屏高换页；首页下拉触发刷新；点击当前房回调进房。
 */
class LiveFeedPager @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /** Pager events; every method has an empty default so a listener overrides what it needs. */
    interface Listener {
        /**
         * Fired after every finished drag while rooms exist, including a snap back to the same
         * index, but not after a pull-to-refresh or after snapToIndex and submit.
         */
        fun onPageSettled(index: Int) {}
        fun onDragStateChanged(dragging: Boolean) {}
        /**
         * Position is the current index, and offset is the drag as a fraction of pageHeight,
         * positive when dragging up: a 500 px upward drag on a 2000 px page gives 0.25 and 500.
         */
        fun onPageOffset(position: Int, offset: Float, offsetPixels: Int, pageHeight: Int) {}
        /** A drag started towards [room]: direction 1 is the next room, -1 the previous one. */
        fun onDragPreload(room: LiveFeedRoom, direction: Int) {}
        fun onRoomClick(room: LiveFeedRoom) {}
        fun onPullRefresh() {}
    }

    /**
     * Slot s shows rooms[index + s - 1], so at index 0 slot 0 is bound to null.
     */
    private val slots = List(3) { LiveFeedSlotView(context) }
    private val rooms = mutableListOf<LiveFeedRoom>()
    private var index = 0
    private var listener: Listener? = null
    private var scrollOn = true
    private var pullRefreshEnabled = false
    private var keepCoversVisible = true
    private var waitStyle = CoverWaitStyle.BLANK_LOADING

    /**
     * Until the host installs a check, no centre or neighbour video is ever revealed.
     */
    private var centerStreamReady: (String) -> Boolean = { false }
    private var neighborVideoReady: (String) -> Boolean = { false }
    private var ticketVideoMaskState: ((String) -> Boolean?)? = null
    private var appLiveAccessGuardRequired: (() -> Boolean)? = null
    private var roomLiveAccessState: ((String) -> Boolean?)? = null

    /** roomId → requestId of the entitlement request still loading. */
    private val entitlementLoading = mutableMapOf<String, String>()

    /**
     * A drag only begins, and the pager only steals events from children, once the finger has
     * moved further than this.
     */
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    private var downY = 0f
    /**
     * The clamped vertical drag offset applied to every slot; it is reset to 0 when a drag ends.
     */
    private var dragY = 0f
    private var dragging = false

    val scrollEnabled: Boolean get() = scrollOn

    init {
        slots.forEach { addView(it, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)) }
    }

    fun setListener(listener: Listener?) {
        this.listener = listener
    }

    fun setCenterStreamReady(check: (String) -> Boolean) {
        centerStreamReady = check
    }

    fun setNeighborVideoReady(check: (String) -> Boolean) {
        neighborVideoReady = check
    }

    fun setTicketVideoMaskState(state: ((String) -> Boolean?)?) {
        ticketVideoMaskState = state
    }

    fun setAppLiveAccessGuardRequired(required: (() -> Boolean)?) {
        appLiveAccessGuardRequired = required
    }

    fun setRoomLiveAccessState(state: ((String) -> Boolean?)?) {
        roomLiveAccessState = state
    }

    fun setScrollEnabled(enabled: Boolean) {
        scrollOn = enabled
    }

    fun setPullRefreshEnabled(enabled: Boolean) {
        pullRefreshEnabled = enabled
    }

    fun currentIndex(): Int = index

    fun dragOffsetY(): Float = dragY

    fun submit(list: List<LiveFeedRoom>, index: Int) {
        rooms.clear()
        rooms.addAll(list)
        // An out-of-range index is clamped, so with 5 rooms an index of 9 becomes 4 and the last
        // slot is left empty.
        this.index = if (list.isEmpty()) 0 else index.coerceIn(0, list.lastIndex)
        bindSlots()
    }

    fun append(list: List<LiveFeedRoom>) {
        // Index is kept, so a trailing empty slot fills if the current room was the last.
        rooms.addAll(list)
        bindSlots()
    }

    fun updateRoom(index: Int, room: LiveFeedRoom) {
        if (index !in rooms.indices) return
        rooms[index] = room
        bindSlots()
    }

    /** Jumps to [index] without an event: the caller settles the room itself. */
    fun snapToIndex(index: Int) {
        if (index !in rooms.indices) return
        this.index = index
        bindSlots()
    }

    fun scrollToIndex(index: Int, animate: Boolean) {
        // Pages are swapped in place, so an animated scroll lands the same way as a snap.
        snapToIndex(index)
    }

    /** Slot 0, 1 (center) or 2. */
    fun slotTexture(slot: Int): TextureView = slots[slot].videoTexture()

    /**
     * Null when the room is not bound to any of the three slots.
     */
    fun textureForRoom(roomId: String): TextureView? = slots.firstOrNull { it.boundRoomId() == roomId }?.videoTexture()

    fun setEntitlementLoading(roomId: String, requestId: String, loading: Boolean) {
        if (loading) {
            entitlementLoading[roomId] = requestId
        } else if (requestId.isBlank() || entitlementLoading[roomId] == requestId) {
            // A finished request only clears its own loading state; a blank id clears any.
            entitlementLoading.remove(roomId)
        }
        // Every slot is recomputed, since a room's loading entry may have been added or removed.
        slots.forEach { it.setEntitlementLoading(it.boundRoomId() in entitlementLoading) }
    }

    fun clearEntitlementLoading() {
        entitlementLoading.clear()
        slots.forEach { it.setEntitlementLoading(false) }
    }

    fun setCoverWaitStyle(style: CoverWaitStyle) {
        waitStyle = style
        slots.forEach { it.setWaitStyle(style) }
    }

    fun setKeepCoversVisible(keep: Boolean) {
        keepCoversVisible = keep
        refreshCoverState()
    }

    /** Re-evaluates, per slot, whether its video is revealed, masked or waiting behind the cover. */
    fun refreshCoverState() {
        slots.forEachIndexed { slot, view ->
            val room = rooms.getOrNull(index + slot - 1) ?: return@forEachIndexed
            // Branch order matters: a room that is not live always shows its cover, and the access
            // guard mask takes precedence over the ticket mask.
            when {
                !room.isLive -> view.setRevealVideo(false, waitStyle)
                isAccessMasked(room) -> view.showAccessGuardMask()
                isTicketMasked(room) -> view.showLegacyTicketMask()
                // The centre reveals only when covers are not forced visible and its stream is
                // ready.
                slot == 1 -> view.setRevealVideo(!keepCoversVisible && centerStreamReady(room.roomId), waitStyle)
                else -> view.setRevealVideo(neighborVideoReady(room.roomId), waitStyle)
            }
        }
    }

    /** Under the app access guard a room shows video only once it is resolved as entitled. */
    private fun isAccessMasked(room: LiveFeedRoom): Boolean =
        appLiveAccessGuardRequired?.invoke() == true && roomLiveAccessState?.invoke(room.roomId) != true

    /** A guarded ticket room stays masked until its mask is resolved off; others only when masked. */
    private fun isTicketMasked(room: LiveFeedRoom): Boolean {
        val masked = ticketVideoMaskState?.invoke(room.roomId)
        return if (TicketVideoRevealPolicy.INSTANCE.requiresGuard(room.ticketShowStatus)) masked != false else masked == true
    }

    private fun bindSlots() {
        slots.forEachIndexed { slot, view ->
            val room = rooms.getOrNull(index + slot - 1)
            view.bind(room, waitStyle)
            view.setEntitlementLoading(room != null && room.roomId in entitlementLoading)
        }
        // Rebinding also drops any drag offset, so slots return to their resting positions.
        layoutSlots(0f)
        refreshCoverState()
    }

    private fun layoutSlots(offset: Float) {
        // With height 2000 and offset -500, slots sit at -2500, -500 and 1500.
        slots.forEachIndexed { slot, view -> view.translationY = (slot - 1) * height + offset }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Height is 0 before the first layout, so positions are recomputed here, keeping any
        // in-progress drag offset.
        layoutSlots(dragY)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            // DOWN is recorded here because a child may consume it and this view's onTouchEvent
            // would then never see it.
            MotionEvent.ACTION_DOWN -> downY = ev.y
            MotionEvent.ACTION_MOVE -> if (scrollOn && abs(ev.y - downY) > touchSlop) return true
        }
        return false
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                // Claiming DOWN is needed to receive the following MOVE and UP events.
                return true
            }
            MotionEvent.ACTION_MOVE -> {
                // With scrolling off, moves are swallowed and dragging stays false, so the release
                // still counts as a tap.
                if (!scrollOn) return true
                val dy = event.y - downY
                if (!dragging && abs(dy) > touchSlop) {
                    dragging = true
                    listener?.onDragStateChanged(true)
                    // Dragging up brings in the next room, dragging down the previous one.
                    val direction = if (dy < 0) 1 else -1
                    // Preload fires once per drag, towards the direction of the first movement,
                    // and only when that neighbour exists.
                    rooms.getOrNull(index + direction)?.let { listener?.onDragPreload(it, direction) }
                }
                if (dragging) {
                    // No page beyond either end: the drag stops at the edge, except the pull-down
                    // on the first page, which feeds pull-to-refresh.
                    dragY = when {
                        // When rooms is empty, lastIndex is -1, so upward drags are also pinned at
                        // 0.
                        dy > 0 && index == 0 && !pullRefreshEnabled -> 0f
                        dy < 0 && index >= rooms.lastIndex -> 0f
                        else -> dy
                    }
                    layoutSlots(dragY)
                    // Guards against dividing by zero before the view has been laid out.
                    val h = height.coerceAtLeast(1)
                    listener?.onPageOffset(index, -dragY / h, -dragY.toInt(), h)
                }
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (!dragging) {
                    // Only a release without a drag is a tap; CANCEL never clicks.
                    if (event.actionMasked == MotionEvent.ACTION_UP) {
                        rooms.getOrNull(index)?.let { listener?.onRoomClick(it) }
                    }
                    return true
                }
                finishDrag()
                return true
            }
        }
        return super.onTouchEvent(event)
    }

    private fun finishDrag() {
        // A page change needs strictly more than a quarter of the height: on a 2000 px page, a 500
        // px drag snaps back and 501 px pages.
        val threshold = height / 4f
        val offset = dragY
        dragging = false
        dragY = 0f
        listener?.onDragStateChanged(false)
        val target = when {
            offset < -threshold && index < rooms.lastIndex -> index + 1
            offset > threshold && index > 0 -> index - 1
            else -> index
        }
        // On the first page, target stays 0, so this test sees the same index finishDrag ends
        // with.
        val pullRefresh = offset > threshold && index == 0 && pullRefreshEnabled
        layoutSlots(0f)
        // Slots are rebound only when the page really changed; otherwise the layout reset above is
        // enough.
        if (target != index) {
            index = target
            bindSlots()
        }
        // A pull-to-refresh replaces the settle event, so the host reloads instead of re-settling
        // the first room.
        if (pullRefresh) {
            listener?.onPullRefresh()
        } else if (rooms.isNotEmpty()) {
            listener?.onPageSettled(index)
        }
    }
}
