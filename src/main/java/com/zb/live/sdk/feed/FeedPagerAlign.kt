/*
 * Delays work until the pager has a height and the texture in slot 1 is available. It first checks
 * after a posted layout request, and otherwise waits for a global layout pass.
 */
package com.zb.live.sdk.feed

import android.view.ViewTreeObserver
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

/** 等待分页器中间槽位布局与画面就绪。 */
internal object FeedPagerAlign {
    suspend fun awaitCenterLayout(pager: LiveFeedPager) {
        suspendCancellableCoroutine { cont ->
            whenCenterLayoutReady(pager) {
                cont.resume(Unit)
            }
        }
    }

    fun isCenterLayoutReady(pager: LiveFeedPager): Boolean {
        if (pager.height <= 0) {
            return false
        }
        val centerTexture = pager.slotTexture(1) ?: return false
        return centerTexture.isAvailable
    }

    /**
     * The check runs inside `post`, so a pager that has not been attached yet is measured on the
     * UI thread.
     */
    fun whenCenterLayoutReady(pager: LiveFeedPager, action: () -> Unit) {
        pager.post {
            pager.requestLayout()
            if (isCenterLayoutReady(pager)) {
                action()
                return@post
            }
            pager.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // This wait stops on height alone and does not check texture availability.
                    if (pager.height <= 0) {
                        return
                    }
                    // The listener is removed before `action` runs, so the action fires at most
                    // once.
                    pager.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    action()
                }
            })
        }
    }
}
