/*
 * Runs secondary page preparation on the UI thread. If the fragment is detached or its views
 * aren't ready, the ready callback gets false at once.
 */
package com.zb.live.sdk

import androidx.fragment.app.FragmentActivity

internal class SecondaryPresentationRunner(
  private val activity: FragmentActivity,
  private val fragment: LiveContainerFragment,
) : (String, (Boolean) -> Unit) -> Unit {
  override fun invoke(page: String, ready: (Boolean) -> Unit) {
    activity.runOnUiThread {
      if (fragment.isAdded && fragment.viewsReady) fragment.prepareSecondaryPresentation(page, ready)
      else ready(false)
    }
  }
}
