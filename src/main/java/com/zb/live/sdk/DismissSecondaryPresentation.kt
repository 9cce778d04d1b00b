package com.zb.live.sdk

/**
 * Same single willExitSecondary call as WillExitSecondary, kept as a separate object.
 */
internal object DismissSecondaryPresentation : (LiveContainerCallback) -> Unit {
  override fun invoke(callback: LiveContainerCallback) { callback.willExitSecondary() }
}
