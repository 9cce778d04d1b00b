/*
 * Predicate matching map entries whose stored time is at or before nowMs.
 */
package app.domain

private class ExpiredEntryFilter(private val nowMs: Long) : (MutableMap.MutableEntry<String, Long>) -> Boolean {
    override fun invoke(entry: MutableMap.MutableEntry<String, Long>): Boolean =
        entry.value <= nowMs
}
