/*
 * Failures of both the login and the status fetch are caught. A failed fetch is logged and ends
 * the check, and so does a result of still live or null. Besides the generation, the close step
 * also requires feed mode, the recommend nav context, and the same live room still at the current
 * index.
 */
package com.zb.live.sdk.feed

import app.bridge.SdkRuntime
import com.zb.live.sdk.container.LiveContainerMode
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import app.logging.LiveLog

/**
 * Fetches the room's live status in the background and, on the main thread, marks the room closed
 * when it is no longer live. On generation mismatch does not call [LiveFeedController.markRoomClosed].
 */
internal suspend fun recommendPreviewStatusCheck(
    room: LiveFeedRoom,
    generation: Int,
    index: Int,
    controller: LiveFeedController,
) {
    runCatching { SdkRuntime.auth.login(null) }
    val status = runCatching { LiveFeedRepository.fetchRoomLiveStatus(room.roomId) }
    status.exceptionOrNull()?.let {
        LiveLog.warn("LiveFeed", "access-status failed room=${room.roomId}: ${it.message}", null)
    }
    val live = status.getOrNull() ?: return
    if (live) return
    withContext(Dispatchers.Main) {
        if (generation != controller.recommendStatusGeneration) return@withContext
        if (controller.modeProvider?.invoke() != LiveContainerMode.FEED) return@withContext
        if (controller.navContext != FeedNavContext.RECOMMEND) return@withContext
        val current = controller.rooms.getOrNull(index) ?: return@withContext
        // The room must still be current, have the same id and still be live, so a page change or
        // a status update during the fetch stops the close.
        if (controller.currentIndex != index || current.roomId != room.roomId || !current.isLive) return@withContext
        FeedAcceptTrace.roomClosedFlow(
            phase = "recommend_access_status",
            roomId = room.roomId,
            extra = "index=$index",
        )
        // The callback runs only when markRoomClosed reports a change, and it receives the room
        // read again from the list at that index.
        if (controller.markRoomClosed(room.roomId)) {
            controller.onRecommendRoomClosed?.invoke(controller.rooms[index], index)
        }
    }
}
