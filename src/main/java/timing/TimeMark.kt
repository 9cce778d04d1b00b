package timing

/**
 * A monotonic start mark with a time budget in milliseconds; built from a time source (nanosecond
 * readings) it has no budget limit and only measures elapsed time.
 */
class TimeMark private constructor(
    private val source: () -> Long,
    private val budgetMs: Long,
) {
    private val startNanos = source()

    constructor(budgetMs: Long) : this(NANO_TIME, budgetMs)

    constructor(timeSource: () -> Long) : this(timeSource, Long.MAX_VALUE)

    /** Budget left, never below 0. */
    fun remainingMillis(): Long = (budgetMs - elapsed(source)).coerceAtLeast(0L)

    /** A new mark starting now whose budget is ms, capped at what this one has left. */
    fun subBudget(ms: Long): TimeMark = TimeMark(source, ms.coerceIn(0L, remainingMillis()))

    /** Milliseconds since this mark was made, read from timeSource. */
    fun elapsed(timeSource: () -> Long): Long = (timeSource() - startNanos) / 1_000_000L

    private companion object {
        val NANO_TIME: () -> Long = { System.nanoTime() }
    }
}
