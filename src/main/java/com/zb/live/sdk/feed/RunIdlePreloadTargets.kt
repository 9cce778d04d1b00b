/*
 * Main-thread idle preload: it rechecks the policy, backs off while the room at index has a dual
 * preload pending, then preloads each target into its slot texture.
 */
package com.zb.live.sdk.feed

import com.zb.live.sdk.feed.FeedIdlePreloadPolicy.shouldRunIdlePreload
import app.logging.LiveLog

/** 在主线程逐目标执行前后预加载。 */
internal fun LiveFeedController.runIdlePreloadTargets(
    index: Int,
    gen: Int,
    targets: List<Triple<LiveFeedRoom, Int, String>>,
) {
    // The same check is repeated because drag or generation state can change during the dispatcher
    // switch.
    if (!shouldRunIdlePreload(
            pagerDragging,
            index,
            currentIndex,
            gen == preloadGeneration,
        )
    ) {
        return
    }
    if (rooms.getOrNull(index)?.roomId
            ?.let(player::isDualPreloadPending) == true
    ) {
        FeedAcceptTrace.dualPreloadSkip(
            rooms.getOrNull(index)!!.roomId,
            "idle_protect_wait_dual",
        )
        return
    }
    for ((room, slot, source) in targets) {
        // Targets already preloaded stay preloaded; only the rest are abandoned.
        if (pagerDragging || gen != preloadGeneration) break
        val texture = pager.slotTexture(slot)
        // A slot with no texture is traced and skipped without ending the loop.
        if (texture == null) {
            FeedAcceptTrace.dualPreloadSkip(room.roomId, "idle_no_texture")
            continue
        }
        player.preloadNext(room, texture, source)
        LiveLog.info(
            "LiveFeed",
            "idle preload room=${room.roomId} slot=$slot source=$source",
        )
    }
}
