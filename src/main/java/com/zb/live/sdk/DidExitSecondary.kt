/*
 * Function object calling didExitSecondary on the LiveContainerCallback passed to it.
 */
package com.zb.live.sdk

internal object DidExitSecondary : (LiveContainerCallback) -> Unit {
  override fun invoke(callback: LiveContainerCallback) { callback.didExitSecondary() }
}
