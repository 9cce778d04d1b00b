/*
 * Rebinds the center stream to the given room after entering it.
 */
package com.zb.live.sdk.feed

private fun LiveFeedController.resyncVideoAfterEnter(room: LiveFeedRoom) {
    bindCenterStream(room)
}
