package app.live.resources

import java.util.concurrent.atomic.AtomicLong

/** A result box tagged with a generation: a result delivered under an older generation is stale. */
class ResultCallback {
    @Volatile
    var value: Any? = null
    val generation = AtomicLong()
}
