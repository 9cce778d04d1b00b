/*
 * Handles a remote uid's first audio on a feed slot. If the slot is still the room's current one,
 * it records the uid; with an engine present, it applies the hard-mute check, logs the delay and
 * notifies statusCallback.
 */
package app.rtc

class FirstAudioTask(
    val owner: RtcRoomController,
    val slot: FeedState,
    val uid: Int,
    val elapsedMs: Int,
) : Runnable {
    override fun run() {
        val roomId = slot.roomId
        // Only slot identity is compared here, with no generation check.
        if (owner.rooms[roomId] === slot) {
            slot.remoteUid = uid

            val engine = owner.engine
            if (engine != null) {
                owner.maybeHardMuteAudio(engine, slot, "first_audio")
                owner.logger.invoke("RTC_FIRST_AUDIO room=$roomId uid=$uid elapsed=$elapsedMs")
                owner.statusCallback?.invoke(roomId, uid)
            }
        }
    }
}
