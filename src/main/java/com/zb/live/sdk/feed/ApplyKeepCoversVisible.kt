/*
 * Forwards the keep flag unchanged to the controller's setKeepCoversVisible.
 */
package com.zb.live.sdk.feed

/**
 * 在主线程重新调用 [LiveFeedController.setKeepCoversVisible]。
 */
internal fun LiveFeedController.applyKeepCoversVisible(keep: Boolean) {
    setKeepCoversVisible(keep)
}
