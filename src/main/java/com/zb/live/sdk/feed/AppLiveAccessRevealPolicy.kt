package com.zb.live.sdk.feed

/** 公开直播封面门禁。 */
object AppLiveAccessRevealPolicy {
    fun requiresGuard(isPublic: Boolean, accessMode: String, hasTicket: Boolean): Boolean {
        if (!isPublic) {
            return true
        }
        return accessMode == "paid" && !hasTicket
    }

    /**
     * Non-public rooms are always guarded (see [requiresGuard]), so they, like public ones, need
     * both access and verification.
     */
    fun mayReveal(isPublic: Boolean, hasAccess: Boolean, isVerified: Boolean): Boolean {
        if (!isPublic) {
            return hasAccess && isVerified
        }
        return hasAccess && isVerified
    }
}
