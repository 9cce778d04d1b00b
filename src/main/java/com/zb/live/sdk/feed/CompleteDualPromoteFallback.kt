/*
 * Completes the player's dual fallback for a room and refreshes its covers, skipping both if the
 * current room changed.
 */
package com.zb.live.sdk.feed

import android.view.TextureView

/**
 * 双路提升回退在主线程的执行部分：仅当当前房间仍是 [room] 时完成回退并同步封面。
 */
internal fun LiveFeedController.completeDualPromoteFallback(
    room: LiveFeedRoom,
    centerTexture: TextureView,
) {
    if (currentRoomOrNull()?.roomId != room.roomId) return
    player.completeDualFallback(room, centerTexture)
    updateCoversForRoom(room.roomId)
}
