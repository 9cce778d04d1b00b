/*
 * Models an access decision with its time allowance and offer, parses it from a JSON object whose
 * keys may be snake_case or camelCase, and turns it back into a camelCase map. fromJson reads each
 * snake_case key first, then the camelCase one, then a default, and toMap nests the offer through
 * LiveAccessOffer.toMap.
 */
package com.zb.live.sdk.container

import org.json.JSONObject

/**
 * The defaults describe free, allowed access with no entitlement, and they are what fromJson
 * returns for null input.
 */
data class LiveAccessState(
    val accessMode: String = "free",
    val allowed: Boolean = true,
    val finalAllowed: Boolean = true,
    val entitled: Boolean = false,
    val permanent: Boolean = false,
    val entitlementExpireAt: Long = 0L,
    val ticketExempt: Boolean = false,
    val dailyFreeSec: Int = 0,
    val usedSec: Int = 0,
    val remainingSec: Int = 0,
    val reason: String = "free_app",
    val nextAction: String = "none",
    val offer: LiveAccessOffer = LiveAccessOffer()
) {
    /**
     * Keys are the camelCase property names whichever key form the source JSON used.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "accessMode" to accessMode,
        "allowed" to allowed,
        "finalAllowed" to finalAllowed,
        "entitled" to entitled,
        "permanent" to permanent,
        "entitlementExpireAt" to entitlementExpireAt,
        "ticketExempt" to ticketExempt,
        "dailyFreeSec" to dailyFreeSec,
        "usedSec" to usedSec,
        "remainingSec" to remainingSec,
        "reason" to reason,
        "nextAction" to nextAction,
        "offer" to offer.toMap()
    )

    companion object {
        fun fromJson(json: JSONObject?): LiveAccessState {
            if (json == null) return LiveAccessState()
            // Only the exact value "paid" is kept, so "PAID" or any other string becomes "free".
            val accessMode = json.optString("access_mode", json.optString("accessMode", "free"))
                .takeIf { it == "paid" }
                ?: "free"
            // Without an "allowed" key the mode decides, so paid gives false and free gives true.
            val allowed = if (json.has("allowed")) {
                json.optBoolean("allowed")
            } else {
                accessMode == "free"
            }
            // finalAllowed copies allowed only when neither of its keys is present, so
            // {"allowed":false} also yields finalAllowed false.
            val finalAllowed = when {
                json.has("final_allowed") -> json.optBoolean("final_allowed")
                json.has("finalAllowed") -> json.optBoolean("finalAllowed")
                else -> allowed
            }
            // A missing or non-object offer makes each offer field take its default through the
            // elvis fallbacks.
            val offerJson = json.optJSONObject("offer")
            // reason falls back to an empty string here, not to the constructor default
            // "free_app".
            return LiveAccessState(
                accessMode = accessMode,
                allowed = allowed,
                finalAllowed = finalAllowed,
                entitled = json.optBoolean("entitled", false),
                permanent = json.optBoolean("permanent", false),
                entitlementExpireAt = json.optLong("entitlement_expire_at", json.optLong("entitlementExpireAt", 0L)),
                ticketExempt = json.optBoolean("ticket_exempt", json.optBoolean("ticketExempt", false)),
                dailyFreeSec = json.optInt("daily_free_sec", json.optInt("dailyFreeSec", 0)),
                usedSec = json.optInt("used_sec", json.optInt("usedSec", 0)),
                remainingSec = json.optInt("remaining_sec", json.optInt("remainingSec", 0)),
                reason = json.optString("reason", ""),
                nextAction = json.optString("next_action", json.optString("nextAction", "none")),
                offer = LiveAccessOffer(
                    priceMinor = offerJson?.optLong("price_minor", offerJson.optLong("priceMinor", 0L)) ?: 0L,
                    currency = offerJson?.optString("currency", "CNY") ?: "CNY",
                    durationDays = offerJson?.optInt("duration_days", offerJson.optInt("durationDays", 0)) ?: 0,
                    durationText = offerJson?.optString("duration_text", offerJson.optString("durationText", "")) ?: ""
                )
            )
        }
    }
}
