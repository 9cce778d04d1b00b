package com.zb.live.sdk

/**
 * Calls only willExitSecondary; DismissSecondaryPresentation2 makes exactly the same call.
 */
internal object DismissSecondaryPresentation1 : (LiveContainerCallback) -> Unit {
  override fun invoke(callback: LiveContainerCallback) { callback.willExitSecondary() }
}
