package app.gift

/**
 * Queues one gift_play request and starts the queue. A stop since the request arrived (epoch moved
 * on) drops it; the result tells whether it was queued.
 */
class GiftPlayTask(
    val generation: Int,
    val manager: GiftManager,
    val url: String,
    val result: (Boolean) -> Unit,
    val count: Int,
    val fullScreen: Boolean,
) : Runnable {
    override fun run() {
        if (generation != manager.epoch) {
            result(false)
            return
        }
        manager.pendingQueue.addLast(PlayItem(url, count, fullScreen, generation, 0))
        manager.playNext()
        result(true)
    }
}
