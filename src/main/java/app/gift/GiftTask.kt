package app.gift

/** Kind 0 (live closed) and kind 2 (gift_stop, exit to feed): stop playback and clear the queue. */
class GiftTask(
    val manager: GiftManager,
    val kind: Int,
) : Runnable {
    override fun run() {
        manager.stopAndClear()
    }
}
