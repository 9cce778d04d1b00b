/*
 * Runs a posted callback action only when the session it captured still matches the controller's
 * current room, join generation, host uid, channel and callback uid; otherwise it logs a drop line
 * and skips the action. With requireQuiescent set, the default generation must also be current,
 * the join must have finished, and no switch, pending join or retry may be in flight.
 */
package app.rtc

class CallbackGuardTask(
    val owner: RtcController,
    val requireQuiescent: Boolean,
    val guard: RtcCallbackSession,
    val callbackUid: Int,
    val eventName: String,
    val action: () -> Unit,
) : Runnable {
    override fun run() {
        // Read once, so every check and the drop log see the same generation.
        val currentGeneration = owner.joinGeneration.get()
        val canDispatch = if (requireQuiescent) {
            guard.matchesSession(owner.currentRoomId, currentGeneration, owner.currentHostUid, owner.currentChannel, callbackUid) &&
                guard.activeDefaultGeneration == guard.generation &&
                owner.joinedGeneration == currentGeneration &&
                !owner.switchInProgress &&
                owner.pendingJoin == null &&
                owner.pendingSwitch == null &&
                !owner.retryPending
        } else {
            guard.matchesSession(owner.currentRoomId, currentGeneration, owner.currentHostUid, owner.currentChannel, callbackUid)
        }
        if (!canDispatch) {
            owner.log(
                "RTC_CALLBACK_DROP event=$eventName callbackRoom=${guard.roomId.orEmpty()} currentRoom=${owner.currentRoomId.orEmpty()} uidMatch=${if (callbackUid == owner.currentHostUid) 1 else 0} callbackGen=${guard.generation} currentGen=$currentGeneration"
            )
            return
        }
        action()
    }
}
