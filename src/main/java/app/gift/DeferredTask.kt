/*
 * Bundles four deferred actions behind one Runnable, chosen by kind. The Int slot epoch holds a
 * different value per kind: the playback epoch, an RTC uid, a join generation or a result code.
 * Kind 0 asks for a retry-or-abandon decision after an SVGA parse failure, but only while the item
 * is still current. Kind 1 completes an RTC preload join only if the same FeedState is still
 * registered for its room and an engine exists. Kind 2 flushes a pending join whose generation
 * still matches, and kind 3 forwards to ProbeSilentLoginCallback.notifyProbeDone.
 */
package app.gift

import android.util.Log
import app.rtc.FeedState
import app.rtc.RtcController
import app.rtc.RtcRoomController
import com.welririx.live.flutter.ProbeSilentLoginCallback
import com.zb.live.sdk.WalletBalance
import app.debug.DebugFlags

/** Posted runnables for SVGA parse failures, RTC join steps and the silent-login probe. */
class DeferredTask private constructor(
    val kind: Int,
    val source: String?,
    val epoch: Int,
    val first: Any?,
    val second: Any?,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val m = first as GiftManager
                val item = second as PlayItem
                // Unlike the VAP path there is no view check here; only the epoch and the current
                // request's identity decide whether the failure is stale.
                if (epoch != m.epoch) return
                if (m.currentRequest !== item) return
                Log.e("GiftManager", "svga parse failed source=$source")
                GiftManager.retryOrAbandon(m, item, "svga_parse")
            }
            1 -> {
                val controller = first as RtcRoomController
                val feed = second as FeedState
                val roomId = feed.roomId
                val current = controller.rooms[roomId]
                // This is an identity check. If the room's entry was removed (null) or replaced by
                // another FeedState since the join was posted, the result is ignored.
                if (current !== feed) return
                val engine = controller.engine ?: return
                controller.maybeHardMuteAudio(engine, feed, "preload_joined")
                controller.debugLogger("ex.onJoinOk", "room=$roomId ch=$source uid=$epoch")
                // source may be null; this line logs it as an empty string, while the debug line
                // above prints it as null.
                controller.logger("RTC_DUAL_JOIN_OK room=$roomId ch=${source ?: ""}")
            }
            2 -> {
                val controller = first as RtcController
                val generation = epoch
                val roomId = source
                val channel = second as String
                val pending = controller.pendingJoin ?: return
                // A leftover timeout from an older attempt ends here. Example: a timeout posted
                // with generation 3 does nothing once pendingJoin has generation 4.
                if (pending.generation != generation) return
                // The pending join is still the same one: stop waiting and join now.
                if (DebugFlags.enabled) {
                    Log.w("LiveSDK.RTC", "leave ok timeout — joining room=$roomId channel=$channel")
                }
                controller.joinPending = false
                controller.flushPendingJoin()
            }
            else -> ProbeSilentLoginCallback.notifyProbeDone(
                epoch,
                first as WalletBalance,
                source,
                second as (Boolean, String?) -> Unit,
            )
        }
    }

    constructor(
        epoch: Int,
        m: GiftManager,
        item: PlayItem,
        source: String,
    ) : this(0, source, epoch, m, item)

    /**
     * code is stored in the epoch slot and message in source, and kind 3 falls into the last
     * branch of run().
     */
    constructor(
        code: Int,
        balance: WalletBalance,
        message: String?,
        callback: (Boolean, String?) -> Unit,
    ) : this(3, message, code, balance, callback)

    constructor(
        controller: RtcRoomController,
        feed: FeedState,
        channel: String?,
        uid: Int,
    ) : this(1, channel, uid, controller, feed)

    constructor(
        controller: RtcController,
        generation: Int,
        roomId: String,
        channel: String,
    ) : this(2, roomId, generation, controller, channel)
}
