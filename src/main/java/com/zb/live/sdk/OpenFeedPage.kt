/*
 * Function object that calls openFeedPage on the given container fragment.
 */
package com.zb.live.sdk

internal class OpenFeedPage(private val fragment: LiveContainerFragment) : () -> Unit {
  override fun invoke() { fragment.openFeedPage() }
}
