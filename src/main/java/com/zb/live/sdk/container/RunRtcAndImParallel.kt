/*
 * Starts the IM join without waiting for it and awaits the RTC work on the main dispatcher. It
 * then checks the enter generation so that a stale result becomes null.
 */
package com.zb.live.sdk.container

import app.bridge.RoomIntentTicket
import app.bridge.SdkRuntime
import com.zb.live.sdk.feed.FeedAcceptTrace
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import app.logging.LiveLog

/** RTC join + IM join 并行；返回 RTC 升级结果，进入已失效时返回 null。 */
internal suspend fun LiveRoomCoordinator.runRtcAndImParallel(
    entered: LiveEnterSession,
    gen: Int,
    roomId: String,
    imTicket: RoomIntentTicket?,
    rtcWork: suspend () -> Boolean,
): Boolean? = coroutineScope {
    FeedAcceptTrace.coordinatorParallelEnterStart(entered.roomId)
    // This is launched in SdkRuntime.mainScope, not in this coroutineScope, so the function
    // returns without waiting for IM, and IM failures are only logged.
    SdkRuntime.mainScope.launch(Dispatchers.Default) {
        runCatching { joinIm(entered, gen, roomId, imTicket) }
            .onFailure { LiveLog.warn("LiveRoomCoord", "joinIm failed room=${entered.roomId}", it) }
    }

    val rtcInPlaceUpgrade = async(Dispatchers.Main) { rtcWork() }.await()
    FeedAcceptTrace.coordinatorParallelEnterRtcDone(entered.roomId, rtcInPlaceUpgrade)
    // Checked after the await because the RTC work suspends and the enter may no longer be
    // current.
    if (!isEnterStillCurrent(gen, roomId)) {
        dropStaleEnter(gen, roomId, "after_upgrade")
        return@coroutineScope null
    }
    rtcInPlaceUpgrade
}
