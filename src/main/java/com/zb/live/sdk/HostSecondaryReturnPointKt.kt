@file:JvmName("HostSecondaryReturnPointKt")

package com.zb.live.sdk

internal fun dispatchHostSecondaryRoute(
  prepare: (((Boolean) -> Unit)) -> Unit,
  open: () -> Unit,
  reject: () -> Unit,
): Boolean {
  var completed = false
  var accepted = true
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
  // True unless prepare reported unavailable before returning; a later callback cannot change the
  // result.
  return accepted
}
