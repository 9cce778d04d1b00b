/*
 * Resyncs the visible cell at the given index when the feed tab resumes.
 */
package com.zb.live.sdk.feed

private fun LiveFeedController.onFeedTabResumed(index: Int) {
    resyncVisibleCell(index, true)
}
