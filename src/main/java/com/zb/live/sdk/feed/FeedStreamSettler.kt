/*
 * Settles the stream for a feed room the feed has landed on, and returns whether the room was
 * promoted and whether its video is ready. Rooms without preview credentials return early.
 * Otherwise the dual channel is settled, the feed stream is ensured and the center view is rebound
 * as needed. The primary room is read from the shared SdkRuntime, and an audit trace is logged
 * before returning.
 */
package com.zb.live.sdk.feed

import android.view.TextureView

import com.zb.live.sdk.container.LiveContainerMode
import com.zb.live.sdk.player.LivePlayerController

import app.bridge.SdkRuntime

class FeedStreamSettler(
    private val player: LivePlayerController,
) {
    data class Result(
        val roomId: String,
        val promoted: Boolean,
        val primaryReady: Boolean,
        val primaryRoomId: String,
    )

    fun settle(
        room: LiveFeedRoom,
        view: TextureView?,
        mode: LiveContainerMode,
    ): Result {
        /**
         * No player calls are made on this path, and primaryRoomId is empty when no RTC room is
         * current.
         */
        if (!room.hasPreviewCredentials) {
            return Result(
                roomId = room.roomId,
                promoted = false,
                primaryReady = false,
                primaryRoomId = SdkRuntime.rtc.currentRoomId.orEmpty(),
            )
        }
        val promoted = player.settleDualChannel(room)
        /**
         * This rebinds only when a view exists, and the later rebind is skipped for promoted
         * rooms, so this is the single rebind after a promotion.
         */
        if (promoted && view != null) {
            player.softRebindCenter(room, view)
        }
        val trigger =
            when {
                promoted -> "settle_promote_pending"
                mode == LiveContainerMode.ROOM -> "room_settle"
                else -> "settle"
            }
        if (!player.isFeedStreamReady(room.roomId)) {
            player.ensureFeedStream(room, view, reason = trigger)
        }
        // Rebind the view when the stream is already ready and was not just promoted
        val rebindReadyStream = player.isStreamReadyFor(room.roomId) && !promoted
        if (rebindReadyStream) {
            player.softRebindCenter(room, view)
        }
        val primaryRoomId = SdkRuntime.rtc.currentRoomId.orEmpty()
        /**
         * This is checked after the calls above, and either readiness check is enough.
         */
        val primaryReady = player.isStreamReadyFor(room.roomId) || player.isFeedStreamReady(room.roomId)
        val joinPending =
            primaryRoomId == room.roomId && !primaryReady &&
            (SdkRuntime.rtc.pendingJoin != null || player.activeRoomIdOrNull() == room.roomId)
        FeedAcceptTrace.videoAudit(
            phase = "stream_settler",
            targetRoom = room.roomId,
            primaryRtc = primaryRoomId,
            secondaryRtc = SdkRuntime.rtc.activeStreamId().orEmpty(),
            primaryVideo = primaryReady,
            targetVideo = primaryReady,
            extra = "promoted=$promoted mode=$mode joinPending=$joinPending soft=1",
        )
        return Result(
            roomId = room.roomId,
            promoted = promoted,
            primaryReady = primaryReady,
            primaryRoomId = primaryRoomId,
        )
    }
}
