package app.rtc

import android.graphics.RenderEffect
import android.graphics.Shader

/** The blur the dim mask effect is drawn over (API 31+). */
object RenderEffectSupport {
    fun inputEffect(mode: Shader.TileMode): RenderEffect = RenderEffect.createBlurEffect(24f, 24f, mode)
}
