/*
 * Runs one of two actions on a feed slot, chosen by kind, and only while the slot is still the
 * room's current one. Kind 0 handles a leave notice: a JOINED slot is kept and the notice logged
 * as spurious, and any other state becomes LEAVING. Any other kind clears firstFrame and
 * remoteUid, so the first-frame tasks may report again.
 */
package app.rtc

class SlotLeaveTask(
    val owner: RtcRoomController,
    val slot: FeedState,
    val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                val roomId = slot.roomId
                if (owner.rooms[roomId] === slot) {
                    if (slot.state == FeedStatus.JOINED) {
                        owner.logger.invoke(
                            "RTC_EX_LEAVE_SPURIOUS_IGNORE room=$roomId active=${owner.activeRoomId ?: ""}"
                        )
                    } else {
                        slot.state = FeedStatus.LEAVING
                    }
                }
            }

            else -> {
                if (owner.rooms[slot.roomId] === slot) {
                    slot.firstFrame = false
                    slot.remoteUid = 0
                }
            }
        }
    }
}
