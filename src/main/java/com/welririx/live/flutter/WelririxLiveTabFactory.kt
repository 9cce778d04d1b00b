/*
 * Builds one live tab platform view per Flutter request, decoding its creation arguments with the
 * standard message codec.
 */
package com.welririx.live.flutter

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import com.zb.live.sdk.LivePage
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

/**
 * 直播 Tab 平台视图的工厂：解析创建参数里的 theme 与 page，
 * 交给 [WelririxLiveTabPlatformView]。
 */
internal class WelririxLiveTabFactory(private val plugin: WelririxLiveSdkPlugin) :
  PlatformViewFactory(StandardMessageCodec.INSTANCE) {

  override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
    val params = args as? Map<*, *>
    val theme = WelririxLiveSdkPlugin.parseTheme(params?.get("theme") as? String)
    // Only the exact string "recharge" selects the recharge page; a missing map, a missing key or
    // any other value falls back to HOME.
    val page = if (params?.get("page") == "recharge") LivePage.RECHARGE else LivePage.HOME
    return WelririxLiveTabPlatformView(context, viewId, theme, page, plugin)
  }
}
