/*
 * On the primary stream's first frame, binds the center stream to the given room.
 */
package com.zb.live.sdk.feed

private fun LiveFeedController.onPrimaryFirstFrame(room: LiveFeedRoom) {
    bindCenterStream(room)
}
