/*
 * Forwards entitlement loading to the feed. Turning it on is ignored unless the coordinator is in
 * room mode on that room, while turning it off always passes through.
 */
package com.zb.live.sdk.container

internal fun LiveRoomCoordinator.setEntitlementLoading(loading: Boolean, roomId: String, requestId: String) {
    if (loading && (mode != LiveContainerMode.ROOM || snapshot().roomId != roomId)) return
    feed.setEntitlementLoading(roomId, requestId, loading)
}
