/*
 * Records one canvas binding (generation, room, uid, surface, last timestamp).
 */
package app.rtc

import android.graphics.SurfaceTexture

class CanvasTarget(
    val generation: Int,
    val roomId: String,
    val uid: Int,
    val canvas: Any,
    val surfaceTexture: SurfaceTexture?,
    val timestamp: Long?,
) {
    var frameReady: Boolean = false
}
