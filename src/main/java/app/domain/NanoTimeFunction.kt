/*
 * Supplies System.nanoTime as a no-argument function for measuring elapsed intervals.
 */
package app.domain

private object NanoTimeFunction : () -> Long {
    override fun invoke(): Long = System.nanoTime()
}
