/*
 * Maps each page to an SPA path and an optional hash route added to the entry URL.
 */
package com.zb.live.sdk

enum class LivePage {
    HOME,
    RECHARGE;

    private val hashRoute: String?
        get() = when (this) {
            HOME -> null
            RECHARGE -> "/recharge?host=1"
        }

    /**
     * Replaces any existing fragment: for RECHARGE, "a/index.html#old" becomes
     * "a/index.html#/recharge?host=1"; HOME returns the URL unchanged.
     */
    internal fun appendToEntry(entryUrl: String): String {
        val route = hashRoute ?: return entryUrl
        val hashIndex = entryUrl.indexOf('#')
        val base = if (hashIndex >= 0) entryUrl.substring(0, hashIndex) else entryUrl
        return "$base#$route"
    }

    internal val spaPath: String
        get() = when (this) {
            HOME -> "/"
            RECHARGE -> "/recharge"
        }
}
