/*
 * Forwards a swipe direction to the host container callback as a tab-switch request. The request
 * is sent only from a visible, resumed primary page where no secondary page, transition, H5 panel,
 * keyboard or load failure blocks the pager.
 */
package com.zb.live.sdk

import app.bridge.SdkRuntime

internal class HostTabSwipeDispatcher(private val fragment: LiveContainerFragment) : (String) -> Unit {
  /**
   * Posting defers the checks to the UI thread, and the swipe is dropped when the fragment has no
   * view.
   */
  override fun invoke(direction: String) { fragment.view?.post { dispatchHostTabSwipe(fragment, direction) } }

  companion object {
    @JvmStatic
    fun dispatchHostTabSwipe(fragment: LiveContainerFragment, direction: String) {
      if (!fragment.usesHostTabSwipeCallback() || !fragment.isAdded || !fragment.viewsReady || !fragment.isResumed || !fragment.hostVisible || fragment.isHidden || fragment.isRemoving || fragment.view?.isShown != true) return
      if (fragment.currentPageLevel() != LivePageLevel.PRIMARY || fragment.secondaryPresented || fragment.secondaryTransitionInFlight || fragment.h5PanelBlocksPager || fragment.imeBlocksPager || fragment.pageLoadFailed) return
      // Any string other than previous or next is ignored.
      val tabDirection = when (direction) {
        "previous" -> LiveTabDirection.PREVIOUS
        "next" -> LiveTabDirection.NEXT
        else -> null
      } ?: return
      try {
        SdkRuntime.containerCallback?.onHostTabSwitchRequested(tabDirection)
      } catch (e: AbstractMethodError) {
        // The host's callback may not implement this method.
      }
    }
  }
}
