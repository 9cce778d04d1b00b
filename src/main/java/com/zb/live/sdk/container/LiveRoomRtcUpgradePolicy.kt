/*
 * Allows an in-place RTC upgrade only for the current room that has RTC, IM or pending state;
 * pending alone also needs rtcActive.
 */
package com.zb.live.sdk.container

fun shouldAllowInPlaceRtcUpgrade(
    rtcActive: Boolean,
    targetRoomId: String,
    currentRoomId: String?,
    hasRtc: Boolean,
    hasIm: Boolean,
    hasPending: Boolean,
): Boolean {
    if (currentRoomId != targetRoomId) return false
    if (!hasRtc && !hasIm && !hasPending) return false
    return rtcActive || hasRtc || hasIm
}
