package com.zb.live.sdk

/**
 * The container activity for [LiveTheme.LIGHT]; only its manifest theme differs.
 */
class LiveContainerLightActivity : LiveContainerActivity()
