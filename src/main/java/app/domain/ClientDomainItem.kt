/*
 * Holds one domain entry: its type, base URL, health-check path and priority.
 */
package app.domain

data class ClientDomainItem(
    val type: String,
    val baseUrl: String,
    val healthCheckPath: String,
    @JvmField val priority: Int,
)
