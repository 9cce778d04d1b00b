/*
 * Receives page-selected signals and posts them to the given view. It applies them only while the
 * fragment is added and its views are ready, and ends with a screen capture state update for that
 * page.
 */
package com.zb.live.sdk

import android.view.View

internal class PageSelectedHandler(
  private val view: View,
  private val fragment: LiveContainerFragment,
) : (String, Boolean) -> Unit {
  override fun invoke(page: String, roomVisible: Boolean) {
    // Defers handling to the view's UI thread queue, so the fragment checks run later.
    view.post { handlePageSelected(fragment, page, roomVisible) }
  }

  companion object {
    @JvmStatic
    fun handlePageSelected(fragment: LiveContainerFragment, page: String, roomVisible: Boolean) {
      if (!fragment.isAdded || !fragment.viewsReady) return
      // A visible room finishes any current room entry presentation first.
      if (roomVisible) fragment.roomEntryPresentation.current?.let { fragment.roomEntryPresentation.finish(it.id) }
      fragment.updateScreenCaptureState(page, roomVisible)
    }
  }
}
