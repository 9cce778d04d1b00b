/*
 * Adapts a no-argument action to Runnable; run discards its result.
 */
package app.call.session

class ActionRunnable(
    private val action: () -> Any?,
    private val kind: Int
) : Runnable {
    override fun run() {
        action()
    }
}
