package app.work

/** A running task; finish() marks it done. */
class TaskHandle {
    @Volatile var finished = false

    fun finish() {
        finished = true
    }
}
