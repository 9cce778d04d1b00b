package app.domain

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/** The domain router's store: the last domain list and when it was saved. */
class DomainPreferences(context: Context) {
    val sharedPreferences: SharedPreferences =
        context.getSharedPreferences("live_sdk_domains", Context.MODE_PRIVATE)

    /** The saved list, or null when none is saved or it cannot be read. */
    fun loadDomains(): ClientDomainsResponse? {
        val raw = sharedPreferences.getString("client.domains", null) ?: return null
        return runCatching { ClientDomainsResponse.fromJson(JSONObject(raw)) }.getOrNull()
    }

    fun saveDomains(response: ClientDomainsResponse) {
        sharedPreferences.edit()
            .putString("client.domains", response.toJson().toString())
            .putLong("client.domains_saved_at", System.currentTimeMillis())
            .apply()
    }
}
