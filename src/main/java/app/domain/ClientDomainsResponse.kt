package app.domain

import app.call.session.MessageComparator

/**
 * revision decides which response wins when several are compared via DomainSelectors.NEWER.
 */
data class ClientDomainsResponse(
    val revision: Long,
    val serverTime: Long,
    val domains: List<ClientDomainItem>,
    val expiresAt: Long,
) {
    /**
     * Keeps only api entries with a non-blank baseUrl. Websocket and unknown types are dropped.
     */
    fun apiDomains(): List<ClientDomainItem> =
        domains
            .filter { item -> item.type.equals("api", ignoreCase = true) && item.baseUrl.isNotBlank() }
            .sortedWith(MessageComparator(2))

    fun websocketDomains(): List<ClientDomainItem> =
        domains
            .filter { item -> item.type.equals("websocket", ignoreCase = true) && item.baseUrl.isNotBlank() }
            .sortedWith(MessageComparator(4))
}
