package com.zb.live.sdk

/**
 * Same single willExitSecondary call as DismissSecondaryPresentation1, kept as a separate object.
 */
internal object DismissSecondaryPresentation2 : (LiveContainerCallback) -> Unit {
  override fun invoke(callback: LiveContainerCallback) { callback.willExitSecondary() }
}
