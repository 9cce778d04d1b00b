/*
 * Applies a confirmed default-channel join to the controller: it marks the engine ready, records
 * the local uid, re-evaluates the remote gate, and, when no host is active, arms a release
 * runnable that fires after 15 seconds unless it is cancelled.
 */
package app.rtc

class JoinSuccessTask(
    val owner: RtcController,
    val session: RtcCallbackSession,
    val uid: Int,
    val channel: String?,
    val elapsedMs: Int,
) : () -> Unit {
    override fun invoke() {
        // The join handler sets joinedGeneration to the claimed generation, so a task from a superseded
        // join stops here.
        if (owner.joinedGeneration != session.generation) return
        owner.engineReady = true
        owner.ownerUid = uid
        RtcController.applyRemoteGate(owner, "join_success")
        owner.log(
            "RTC_JOIN_OK room=${owner.currentRoomId.orEmpty()} ch=${channel.orEmpty()} agoraElapsed=${elapsedMs}ms",
        )
        if (owner.hostActive) {
            owner.cancelPendingRelease()
        } else {
            owner.cancelPendingRelease()
            // The runnable carries the generation current at arming time, read live rather than
            // taken from the session.
            val gen = owner.joinGeneration.get()
            val r = TaskRunnable(gen, owner)
            owner.pendingRelease = r
            owner.mainHandler.postDelayed(r, 15_000L)
        }
    }
}
