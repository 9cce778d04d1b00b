package com.zb.live.sdk.container

import app.bridge.SdkRuntime
import com.zb.live.sdk.feed.LiveFeedRoom
import kotlinx.coroutines.CoroutineScope

@JvmName("enterRoom")
internal suspend fun LiveRoomCoordinator.enterRoom(
    scope: CoroutineScope,
    room: LiveFeedRoom,
): LiveEnterSession {
    val runtime = SdkRuntime
    // Best-effort login; its result and any failure are ignored.
    runCatching { runtime.auth.login(null) }
    // A null session throws IllegalStateException, so this function never returns without an
    // entered session.
    val entered = fetchEnterSession(room)
        ?: error("enter room failed")
    return entered
}
