/*
 * Retry action for the recommend feed. It posts to the fragment's view, logs whether the feed
 * surface is visible, then asks the feed to refresh recommendations.
 */
package com.zb.live.sdk

import com.zb.live.sdk.feed.LiveFeedController
import app.logging.LiveLog

internal class RecommendRetryAction(
  private val fragment: LiveContainerFragment,
  private val feed: LiveFeedController,
) : () -> Unit {
  /**
   * Without a view, no retry is posted.
   */
  override fun invoke() { fragment.view?.post { retryRecommend(fragment, feed) } }

  companion object {
    private fun retryRecommend(fragment: LiveContainerFragment, feed: LiveFeedController) {
      LiveLog.info("LiveContainerFragment", "recommend retry requested visible=${fragment.feedSurfaceVisible}")
      feed.refreshRecommend()
    }
  }
}
