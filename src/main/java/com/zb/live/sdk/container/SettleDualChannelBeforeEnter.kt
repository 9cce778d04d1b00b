/*
 * Before entering, settles dual-channel playback only when neither player nor feed is ready and
 * promotion is needed.
 */
package com.zb.live.sdk.container

import com.zb.live.sdk.feed.LiveFeedRoom

internal suspend fun LiveRoomCoordinator.settleDualChannelBeforeEnter(room: LiveFeedRoom) {
    if (player.isPrimaryReadyForEnter(room) || feed.isStreamSettledOn(room)) return
    if (player.needsPromoteBeforeEnter(room)) {
        player.settleDualChannel(room)
    }
}
