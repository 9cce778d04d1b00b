/*
 * Holds one seed base URL with its last success time, failure count and unavailability deadline.
 */
package app.domain

data class SeedDomain(
    val baseUrl: String,
    val lastSuccessAt: Long,
    val consecutiveFailures: Int = 0,
    val unavailableUntil: Long = 0,
)
