/*
 * Defines one shared RenderEffect, built once when the file loads, that dims whatever it is
 * applied to.
 */
package app.rtc

import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.RenderEffect
import android.graphics.Shader

// darkens RGB to 60% while keeping alpha
val dimRenderEffect: RenderEffect = ColorMatrix().let { matrix ->
    matrix.setScale(0.6f, 0.6f, 0.6f, 1.0f)
    // RenderEffect exists only from API 31. The filter is chained onto RenderEffectSupport's input
    // effect, so a channel value of 200 becomes 120.
    RenderEffect.createColorFilterEffect(
        ColorMatrixColorFilter(matrix),
        RenderEffectSupport.inputEffect(Shader.TileMode.CLAMP)
    )
}
