/*
 * Supplies System.nanoTime as a clock function through the shared NANO_TIME instance.
 */
package app.domain

internal class NanoTimeSource : () -> Long {
    override fun invoke(): Long = System.nanoTime()

    companion object {
        val NANO_TIME = NanoTimeSource()
    }
}
