package app.common

import app.rtc.RtcController

/** Kind 2: the default channel's leave is confirmed, so the join waiting for it goes ahead. */
class DispatchRunnable(
    val owner: RtcController,
    val kind: Int,
) : Runnable {
    override fun run() {
        owner.leavingChannel = false
        owner.flushPendingJoin()
    }
}
