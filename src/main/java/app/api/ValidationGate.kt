package app.api

import java.util.concurrent.CountDownLatch

/** Holds the network-validation state that HTTP calls wait on before they start. */
class ValidationGate(ready: Boolean) {
    @Volatile
    var state: ReadinessState = ReadinessState(ready, CountDownLatch(if (ready) 0 else 1))

    /** Marks the network ready and releases every waiter. */
    fun forceReady() {
        val previous = synchronized(this) {
            state.also { state = ReadinessState(true, CountDownLatch(0)) }
        }
        previous.latch.countDown()
    }
}
