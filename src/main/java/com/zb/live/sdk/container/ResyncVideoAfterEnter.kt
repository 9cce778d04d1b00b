/*
 * Waits for the feed to resync video for the entered room.
 */
package com.zb.live.sdk.container

import com.zb.live.sdk.feed.LiveFeedRoom

/** 进房后重新同步视频状态 */
internal suspend fun LiveRoomCoordinator.resyncVideoAfterEnter(room: LiveFeedRoom) {
    feed.resyncVideoAfterEnterAwait(room)
}
