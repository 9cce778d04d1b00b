package render

import android.graphics.RenderEffect
import android.graphics.Shader
import android.os.Build
import android.view.TextureView
import java.util.WeakHashMap

/**
 * Feed slot textures that carry a video mask effect (API 31+): a blur while masked, none once
 * revealed. A texture stays tracked until its slot releases it (LiveFeedSlotView).
 */
object TextureTracker {
    private const val MASK_BLUR_RADIUS = 48f

    /** Tracked texture → whether it is masked. */
    val textures: MutableMap<TextureView, Boolean> = WeakHashMap()

    fun configure(view: TextureView, mask: Boolean, enableSurfaceAligner: Boolean) {
        textures[view] = mask
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            view.setRenderEffect(
                if (mask) RenderEffect.createBlurEffect(MASK_BLUR_RADIUS, MASK_BLUR_RADIUS, Shader.TileMode.CLAMP) else null,
            )
        }
        // The aligner keeps the stream surface filling the view: no leftover transform.
        if (enableSurfaceAligner) view.setTransform(null)
    }
}
