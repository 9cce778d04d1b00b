/*
 * Binds remote video to a TextureView when its surface appears, but only if its uid is still the
 * controller's remote uid. On surface loss the canvas is marked dirty and unbound, and returning
 * true lets the view release the SurfaceTexture.
 */
package app.rtc

import android.graphics.SurfaceTexture
import android.view.TextureView

class TextureBindListener(
    val owner: RtcController,
    val uid: Int,
    val textureView: TextureView,
) : TextureView.SurfaceTextureListener {
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        if (owner.remoteUid != uid) return
        owner.bindRemoteVideo(textureView, uid)
        owner.log("RTC_CANVAS_BIND room=${owner.currentRoomId.orEmpty()} size=${width}x$height")
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) = Unit

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        owner.canvasDirty = true
        owner.canvasBound = false
        return true
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) = Unit
}
