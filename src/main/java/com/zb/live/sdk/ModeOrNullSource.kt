/*
 * Function object that returns the room coordinator's modeOrNull result, which may be null.
 */
package com.zb.live.sdk

import com.zb.live.sdk.container.LiveContainerMode
import com.zb.live.sdk.container.LiveRoomCoordinator

internal class ModeOrNullSource(private val coord: LiveRoomCoordinator) : () -> LiveContainerMode? {
  override fun invoke(): LiveContainerMode? = coord.modeOrNull()
}
