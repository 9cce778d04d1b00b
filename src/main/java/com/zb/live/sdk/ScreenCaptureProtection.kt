package com.zb.live.sdk

/**
 * Which container pages get FLAG_SECURE: the recharge page, and any page while a live room is
 * visible. Page names come as route names ("recharge") or enum names ("RECHARGE").
 */
internal object ScreenCaptureProtection {
    private val protectedPages = setOf("recharge")

    fun shouldProtect(page: String, roomVisible: Boolean): Boolean =
        roomVisible || page.trim().lowercase() in protectedPages
}
