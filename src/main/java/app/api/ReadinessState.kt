package app.api

import java.util.concurrent.CountDownLatch

/** Whether the network was validated; waiters block on latch until it is. */
data class ReadinessState(
    val ready: Boolean,
    val latch: CountDownLatch,
)
