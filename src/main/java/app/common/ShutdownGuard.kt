package app.common

/**
 * Runs work on the caller's thread until it is cancelled. After cancellation, work is refused
 * (null), and whoever cancels can wait on [lock] until [running] drops to 0.
 */
class ShutdownGuard {
    val lock = java.lang.Object()
    @Volatile var cancelled = false
    var running = 0
    var onCancel: (() -> Any?)? = null

    /** Runs the task and returns its result, or null when cancelled or when the task threw. */
    fun submit(task: () -> Any?): Any? {
        synchronized(lock) {
            if (cancelled) return null
            running++
        }
        return try {
            task() ?: Unit
        } catch (e: Exception) {
            null
        } finally {
            synchronized(lock) {
                running--
                lock.notifyAll()
            }
        }
    }

    fun execute(task: () -> Any?) {
        submit(task)
    }
}
