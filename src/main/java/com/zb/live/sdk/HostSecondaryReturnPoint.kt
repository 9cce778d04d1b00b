package com.zb.live.sdk

internal data class HostSecondaryReturnPoint(
  val historyIndex: Int,
  val url: String,
  val page: String,
) {
  /**
   * Offset is zero or negative, e.g. historyIndex 2, currentIndex 5 gives -3; null if the url
   * differs or the index is behind.
   */
  fun backOffset(currentIndex: Int, currentUrl: String?): Int? =
    if (historyIndex >= 0 && currentIndex >= historyIndex && currentUrl == url) {
      historyIndex - currentIndex
    } else {
      null
    }
}
