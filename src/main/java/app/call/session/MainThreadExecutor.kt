package app.call.session

import android.os.Handler

import java.util.concurrent.Executor

class MainThreadExecutor(private val target: Any, private val kind: Int) : Executor {
    override fun execute(runnable: Runnable) {
        // Kinds 0 to 2 post to the ImManager main handler. Any other kind needs a Handler target,
        // or the cast throws.
        when (kind) {
            0 -> {
                target as ImManager
                target.mainHandler.post(runnable)
            }
            1 -> {
                target as ImManager
                target.mainHandler.post(runnable)
            }

            2 -> {
                target as ImManager
                target.mainHandler.post(runnable)
            }

            else -> {
                target as Handler
                target.post(runnable)
            }
        }
    }
}
