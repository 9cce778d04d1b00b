/*
 * True when the target room is current, IM is inactive and the pending id is not that room.
 */
package com.zb.live.sdk.container

fun shouldRestoreImAfterSameRoomSettle(
    currentRoomId: String?,
    targetRoomId: String,
    imActive: Boolean,
    pendingRoomId: String?,
): Boolean =
    currentRoomId == targetRoomId &&
        !imActive &&
        pendingRoomId != targetRoomId
