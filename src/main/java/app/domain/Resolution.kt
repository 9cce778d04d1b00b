/*
 * Holds a base URL together with an optional domains response as one value.
 */
package app.domain

data class Resolution(
    val baseUrl: String,
    val source: ClientDomainsResponse?
)
