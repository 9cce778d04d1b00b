package app.feature

import android.os.Build

/** The known features; reading firstFeature makes sure all of them are registered. */
object FeatureRegistry {
    @JvmField
    val firstFeature = FeatureSpec("VISUAL_STATE_CALLBACK", Build.VERSION.SDK_INT >= 23, false)
}
