package com.zb.live.sdk

/**
 * Calls only willExitSecondary; DismissSecondaryPresentation makes exactly the same call.
 */
internal object WillExitSecondary : (LiveContainerCallback) -> Unit {
  override fun invoke(callback: LiveContainerCallback) { callback.willExitSecondary() }
}
