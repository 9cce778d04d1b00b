/*
 * Holds the logic for stepping back to a recorded history entry and for routing that waits on a
 * one-shot availability answer.
 */
package com.zb.live.sdk

internal data class HostSecondaryReturnPoint(
  val historyIndex: Int,
  val url: String,
  val page: String,
) {
  /**
   * Gives a zero or negative step count, e.g. index 2, current 5, same url gives -3; otherwise
   * null.
   */
  fun backOffset(currentIndex: Int, currentUrl: String?): Int? =
    if (historyIndex >= 0 && currentIndex >= historyIndex && currentUrl == url) {
      historyIndex - currentIndex
    } else {
      null
    }
}

internal fun dispatchHostSecondaryRoute(
  prepare: (((Boolean) -> Unit)) -> Unit,
  open: () -> Unit,
  reject: () -> Unit,
): Boolean {
  var completed = false
  var accepted = true
  // Only the first answer counts, and accepted is read when prepare returns, so an answer arriving
  // later leaves the result true.
  prepare callback@{ isAvailable ->
    if (completed) return@callback
    completed = true
    if (isAvailable) {
      open()
    } else {
      accepted = false
      reject()
    }
  }
  return accepted
}
