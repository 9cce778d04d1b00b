package app.sync

import java.util.concurrent.CountDownLatch

/** A one-shot gate; release() opens it. */
class Gate {
    private val latch = CountDownLatch(1)

    fun release() = latch.countDown()
}
