package app.rtc

/** Kind 0 leaves roomId's Ex channel (before joining it as primary); kind 1 cancels every preload but roomId's. */
class RoomLeaveTask(
    val controller: RtcController,
    val roomId: String?,
    val kind: Int,
) : () -> Unit {
    override fun invoke() {
        val engine = controller.engine ?: return
        val ex = controller.exChannels
        when (kind) {
            0 -> if (roomId != null) ex.leaveRoom(engine, roomId, "force_primary")
            else -> ex.inactiveRoomIds().filter { it != roomId }.forEach { ex.leaveRoom(engine, it, "cancel_preload") }
        }
    }
}
