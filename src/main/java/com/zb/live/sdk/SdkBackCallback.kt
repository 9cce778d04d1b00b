package com.zb.live.sdk

import androidx.activity.OnBackPressedCallback
import androidx.activity.OnBackPressedDispatcher

/**
 * Offers back presses to the container first; when [handler] declines, the press goes on to the
 * dispatcher's default, which finishes the activity.
 */
internal class SdkBackCallback(
    private val dispatcher: OnBackPressedDispatcher,
    private val handler: () -> Boolean,
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        if (handler()) return
        isEnabled = false
        dispatcher.onBackPressed()
        isEnabled = true
    }
}
