/*
 * Decides whether the SDK applies the bottom inset for a live page; the host keeps it only when
 * none of the four conditions holds.
 */
package com.zb.live.sdk

import app.bridge.LiveNavigationMode

internal object LiveBottomInsetOwnership {
  fun sdkOwns(
    forceSdkBottomInset: Boolean,
    navigationMode: LiveNavigationMode,
    embedMode: LiveEmbedMode,
    pageLevel: LivePageLevel,
  ): Boolean {
    // 以下任一情况由 SDK 负责底部内边距。
    return forceSdkBottomInset ||
      navigationMode == LiveNavigationMode.BOTTOM_TABS ||
      embedMode == LiveEmbedMode.TOP_TABS ||
      pageLevel == LivePageLevel.SECONDARY
  }
}
