/*
 * Coroutine body that waits DUAL_PROMOTE_FALLBACK_MS, then switches to the main dispatcher for
 * completeDualPromoteFallback, which rechecks the current room before acting.
 */
package com.zb.live.sdk.feed

import android.view.TextureView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * scheduleDualPromoteFallback 协程主体：延迟 1500ms 后切到主线程完成回退。
 */
internal suspend fun LiveFeedController.runDualPromoteFallback(
    room: LiveFeedRoom,
    centerTexture: TextureView,
) {
    delay(LiveFeedController.DUAL_PROMOTE_FALLBACK_MS)
    withContext(Dispatchers.Main) { completeDualPromoteFallback(room, centerTexture) }
}
