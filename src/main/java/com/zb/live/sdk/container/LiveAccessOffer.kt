/*
 * Holds the price, currency and duration of an access offer and flattens them into a map keyed by
 * camelCase names.
 */
package com.zb.live.sdk.container

data class LiveAccessOffer(
    val priceMinor: Long = 0L,
    val currency: String = "CNY",
    val durationDays: Int = 0,
    val durationText: String = ""
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "priceMinor" to priceMinor,
        "currency" to currency,
        "durationDays" to durationDays,
        "durationText" to durationText
    )
}
