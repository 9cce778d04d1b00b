/*
 * Function object that passes its Boolean to the feed's setKeepCoversVisible.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController

internal class KeepCoversVisibleSetter(private val feed: LiveFeedController) : (Boolean) -> Unit {
  override fun invoke(visible: Boolean) { feed.setKeepCoversVisible(visible) }
}
