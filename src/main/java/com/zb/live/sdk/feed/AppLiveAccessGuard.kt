/*
 * Wraps the controller's live-access guard requirement as a no-argument Boolean function.
 */
package com.zb.live.sdk.feed

/** Hoisted lambda in [LiveFeedController.attach]. */
class AppLiveAccessGuard(private val controller: LiveFeedController) : () -> Boolean {
    override fun invoke(): Boolean = controller.isAppLiveAccessGuardRequired()
}
