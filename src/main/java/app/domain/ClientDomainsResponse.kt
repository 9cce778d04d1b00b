/*
 * Models the domains reply: a revision, server time, expiry and a list of domain items, all in one
 * JSON shape. fromJson builds it from the reply's data object and toJson writes that shape back.
 * apiDomains and websocketDomains pick the usable entries of one type and sort them with a
 * MessageComparator.
 */
package app.domain

import app.call.session.MessageComparator
import org.json.JSONArray
import org.json.JSONObject

data class ClientDomainsResponse(
    val revision: Long,
    val serverTime: Long,
    val domains: List<ClientDomainItem>,
    val expiresAt: Long,
) {
    /**
     * Keeps items whose type is "api" in any letter case, so "API" also matches, and whose base
     * URL is not blank.
     */
    fun apiDomains(): List<ClientDomainItem> =
        domains
            .filter { item -> item.type.equals("api", ignoreCase = true) && item.baseUrl.isNotBlank() }
            .sortedWith(MessageComparator(2))

    /**
     * Uses the same filter for "websocket" entries, but sorts with a MessageComparator built from
     * 4 instead of 2.
     */
    fun websocketDomains(): List<ClientDomainItem> =
        domains
            .filter { item -> item.type.equals("websocket", ignoreCase = true) && item.baseUrl.isNotBlank() }
            .sortedWith(MessageComparator(4))

    /** The wire form fromJson reads. */
    fun toJson(): JSONObject = JSONObject()
        .put("revision", revision)
        .put("server_time", serverTime)
        .put("expires_at", expiresAt)
        .put("domains", JSONArray().also { array ->
            domains.forEach { item ->
                array.put(
                    JSONObject()
                        .put("type", item.type)
                        .put("base_url", item.baseUrl)
                        .put("health_check_path", item.healthCheckPath)
                        .put("priority", item.priority)
                )
            }
        })

    companion object {
        /** Reads the "data" object of the domains reply; items without a base_url are skipped. */
        fun fromJson(data: JSONObject): ClientDomainsResponse {
            val items = ArrayList<ClientDomainItem>()
            // A missing or non-array "domains" field gives an empty domain list rather than an
            // error.
            val array = data.optJSONArray("domains") ?: JSONArray()
            for (i in 0 until array.length()) {
                // Elements that are not JSON objects are skipped.
                val item = array.optJSONObject(i) ?: continue
                val baseUrl = item.optString("base_url")
                if (baseUrl.isBlank()) continue
                items += ClientDomainItem(
                    item.optString("type"),
                    baseUrl,
                    item.optString("health_check_path"),
                    item.optInt("priority", 0),
                )
            }
            // Missing revision, server_time or expires_at fields default to 0, and a missing
            // priority also defaults to 0.
            return ClientDomainsResponse(
                data.optLong("revision", 0L),
                data.optLong("server_time", 0L),
                items,
                data.optLong("expires_at", 0L),
            )
        }
    }
}
