/*
 * Supplies the current wall-clock time in milliseconds as a no-argument function.
 */
package app.domain

internal object CurrentTimeMillisFunction : () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
