/*
 * Enters a room by id after resolving its feed entry. It searches the current pool when asked,
 * then falls back to installing the prefetched rooms on the main thread, and finally to a bare
 * room built from the id alone. Each stage compares lookupGeneration with switchGeneration, so
 * this call stops before claiming the room if a newer switch has started.
 */
package com.zb.live.sdk.container

import app.bridge.RoomIntentTicket
import app.bridge.SdkRuntime
import app.logging.LiveLog
import com.zb.live.sdk.feed.FeedNavContext
import com.zb.live.sdk.feed.LiveFeedRoom
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun LiveRoomCoordinator.enterRoomById(
    feedContext: FeedNavContext?,
    rooms: List<LiveFeedRoom>?,
    preferCurrentPool: Boolean,
    roomId: String,
    maxLookupPages: Int,
    lookupGeneration: Int,
    immediateImTicket: RoomIntentTicket?,
    page: Int,
    hasMore: Boolean,
) {
    // An empty list counts as no prefetch pool, so it is never applied.
    val usablePrefetchPool = rooms?.takeIf { it.isNotEmpty() }
    // The predicate reports whether this call is still the latest switch.
    val pooledRoom = if (preferCurrentPool) {
        feed.findOrLoadRoomInCurrentPool(
            roomId,
            maxLookupPages,
            feedContext,
        ) { lookupGeneration == switchGeneration.get() }
    } else {
        null
    }
    val usedPreferredPool = pooledRoom != null
    // The prefetch pool is applied only when the current pool gave nothing and a feed context
    // exists; a stale generation skips the apply but still looks the room up.
    val settledPooledRoom = pooledRoom ?: if (feedContext != null && usablePrefetchPool != null) {
        withContext(Dispatchers.Main) {
            // A newer switch that began during the lookups keeps its own pool and pager.
            if (lookupGeneration != switchGeneration.get()) return@withContext
            feed.ensurePagerVisibleForEnter()
            feed.applyRoomPool(
                usablePrefetchPool,
                roomId,
                feedContext,
                false,
                page,
                hasMore,
            )
        }
        feed.findRoomById(roomId)
    } else {
        null
    }
    val target = settledPooledRoom ?: feed.findRoomById(roomId) ?: LiveFeedRoom(roomId = roomId)
    if (lookupGeneration != switchGeneration.get()) return
    val ticket = immediateImTicket ?: SdkRuntime.createRoomTicket(roomId)
    feed.auditVideo(
        "pool_enter_by_id",
        roomId,
        extra = "ctx=${feedContext?.bridgeName().orEmpty()} pool=${usablePrefetchPool?.size ?: 0} usedCurrentPool=$usedPreferredPool lookupPages=$maxLookupPages mode=$mode isSwitch=${mode == LiveContainerMode.ROOM} settled=${feed.isStreamSettledOn(target)}",
    )
    LiveLog.info(
        "LiveRoomCoord",
        "enterRoomById roomId=$roomId mode=$mode pool=${rooms?.size} usedCurrentPool=$usedPreferredPool settled=${feed.isStreamSettledOn(target)}",
    )
    val rtcOnRoom = SdkRuntime.rtc.currentRoomId == roomId && SdkRuntime.rtc.engineReady
    val streamReady = player.isStreamReadyFor(target.roomId)
    // Streaming counts as already running if RTC is on this room with its engine ready, the player
    // has the stream, or the primary is aligned.
    claimAndEnter(
        target,
        isSwitch = mode == LiveContainerMode.ROOM,
        streamingAtEnter = rtcOnRoom ||
            streamReady ||
            feed.isPrimaryAligned(target),
        activeImIntent = ticket,
    )
}
