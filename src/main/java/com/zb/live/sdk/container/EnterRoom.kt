package com.zb.live.sdk.container

import app.bridge.SdkRuntime
import com.zb.live.sdk.feed.LiveFeedRoom
import kotlinx.coroutines.CoroutineScope

@JvmName("enterRoom")
internal suspend fun LiveRoomCoordinator.enterRoom(
    scope: CoroutineScope,
    room: LiveFeedRoom,
): LiveEnterSession {
    // Best-effort login; its result and any failure are ignored.
    runCatching { SdkRuntime.auth.login(null) }
    // A null session throws IllegalStateException, so this function never returns without an
    // entered session.
    return fetchEnterSession(room)
        ?: error("enter room failed")
}
