/*
 * Records entry into the live module, then calls connectExistingAccount on SdkRuntime and logs
 * whether the account exists, has started and is connected.
 */
package com.zb.live.sdk

import app.logging.LiveLog
import app.bridge.SdkRuntime
import app.live.resources.VersionInfo

internal suspend fun enterLiveModule(versionInfo: VersionInfo) {
  val entered = SdkRuntime.auth.recordEnter(versionInfo)
  // A failed entry record only logs a warning, and the connection step still runs.
  if (!entered) LiveLog.warn("LiveContainerFragment", "live module enter record failed; continuing without blocking UI", null)
  val validation = SdkRuntime.connectExistingAccount()
  LiveLog.info("LiveContainerFragment", "live module IM existing-account exists=${validation.exists} started=${validation.started} connected=${validation.state.account == "connected"}")
}
