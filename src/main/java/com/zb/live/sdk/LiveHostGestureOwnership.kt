/*
 * The SDK owns host tab swipes only when the host doesn't, in TOP_TABS mode, on HOME.
 */
package com.zb.live.sdk

internal object LiveHostGestureOwnership {
    fun sdkHandlesHostTabSwipe(
        hostHandlesSwipe: Boolean,
        embedMode: LiveEmbedMode,
        entryPage: LivePage,
    ): Boolean = !hostHandlesSwipe &&
        embedMode == LiveEmbedMode.TOP_TABS &&
        entryPage == LivePage.HOME
}
