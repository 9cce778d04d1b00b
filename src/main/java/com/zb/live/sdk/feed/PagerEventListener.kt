/*
 * Forwards pager events to the controller, with each click, settle, offset, drag or refresh event
 * turned into a controller call or callback. A drag preload first clears the cached live-access
 * and ticket-mask results for the room, so its cover is re-evaluated. It may then preload the
 * room's stream into an edge slot. Drag state is stored on the controller, and idle preloading is
 * cancelled when a drag starts.
 */
package com.zb.live.sdk.feed

import com.zb.live.sdk.container.LiveContainerMode
import app.logging.LiveLog

/** Hoisted pager listener in [LiveFeedController.attach]. */
class PagerEventListener(private val controller: LiveFeedController) : LiveFeedPager.Listener {
    override fun onRoomClick(room: LiveFeedRoom) {
        // Clicks are ignored in room mode; a null mode provider does not count as room mode, so
        // the click goes through.
        if (controller.modeProvider?.invoke() == LiveContainerMode.ROOM) return
        controller.onEnterClick?.invoke(room)
    }

    override fun onPageSettled(index: Int) {
        // An index outside the room list is ignored.
        val room = controller.rooms.getOrNull(index) ?: return
        FeedAcceptTrace.roomClosedEnterPostReset("pager_settle")
        FeedAcceptTrace.pagerSettle(index, room.roomId, source = "pager")
        controller.settleOnIndex(index, room)
    }

    override fun onPageOffset(position: Int, offset: Float, offsetPixels: Int, pageHeight: Int) {
        controller.onPageOffsetChanged?.invoke(position, offset, offsetPixels, pageHeight)
    }

    override fun onDragPreload(room: LiveFeedRoom, direction: Int) {
        FeedAcceptTrace.pagerDragPreload(room.roomId, direction)
        if (controller.isAppLiveAccessGuardRequired()) {
            controller.resolvedRoomLiveAccess.remove(room.roomId)
            controller.pager.refreshCoverState()
        }
        if (TicketVideoRevealPolicy.INSTANCE.requiresGuard(room.ticketShowStatus)) {
            controller.resolvedTicketMasks.remove(room.roomId)
            controller.pager.refreshCoverState()
        }
        // Preloads only when there is a real drag direction, a selected current page, and a room
        // with preview credentials.
        if (direction != 0 && controller.currentIndex >= 0 && room.hasPreviewCredentials) {
            val centerId = controller.currentRoomOrNull()?.roomId
            // Skips the preload while the centre room still awaits a dual preload, so that pending
            // load is left alone.
            if (centerId != null && centerId != room.roomId && controller.player.isDualPreloadPending(centerId)) {
                FeedAcceptTrace.dualPreloadSkip(room.roomId, "protect_wait_dual")
                LiveLog.info(
                    "LiveFeed",
                    "drag_preload_skip reason=protect_wait_dual center=$centerId wanted=${room.roomId} dir=$direction",
                )
                return
            }
            // A positive direction targets slot 2, and anything else targets slot 0; for example,
            // direction -1 preloads into slot 0.
            val slot = if (direction > 0) 2 else 0
            controller.player.preloadNext(
                room,
                controller.pager.slotTexture(slot),
                source = "drag_dir_$direction",
            )
            LiveLog.info("LiveFeed", "drag preload dir=$direction room=${room.roomId}")
        }
    }

    override fun onDragStateChanged(dragging: Boolean) {
        controller.pagerDragging = dragging
        if (dragging) controller.cancelIdlePreload()
        FeedAcceptTrace.pagerDragging(
            dragging,
            controller.pager.currentIndex(),
            controller.pager.dragOffsetY(),
            controller.pager.scrollEnabled,
            controller.modeProvider?.invoke()?.name ?: "-",
        )
        // Reports motion as 1 while dragging and 0 otherwise.
        controller.onPagerScrollMotion?.invoke(if (dragging) 1 else 0)
    }

    override fun onPullRefresh() {
        controller.refreshRecommend()
    }
}
