package app.rtc

import android.os.Build
import android.view.TextureView

/** Drops the render effect (mask shader) a feed slot's texture carried. */
object ShaderFactory {
    fun release(view: TextureView) {
        if (Build.VERSION.SDK_INT >= 31) view.setRenderEffect(null)
    }
}
