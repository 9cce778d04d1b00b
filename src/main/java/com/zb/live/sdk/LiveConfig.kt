package com.zb.live.sdk

/**
 * SDK 初始化配置。除 [appId] 与 [hostUid] 必填外，均有默认值。
 *
 * 后端地址内置，按 [debuggable] 自动切换：
 * true → 测试（[TEST_API_BASE_URL]），false → 正式（[PROD_API_BASE_URL]）。
 */
data class LiveConfig @JvmOverloads constructor(
  val appId: String,
  val hostUid: String,
  val appSecret: String = "",
  /**
   * 本包是否为调试包。
   *
   * true 走测试地址；false 走正式地址。
   */
  val debuggable: Boolean = false,
) {
  /** 解析后的后端地址，由 [debuggable] 决定。 */
  val apiBaseUrl: String
    get() = if (debuggable) TEST_API_BASE_URL else PROD_API_BASE_URL

  /**
   * These getters return the companion defaults and are not constructor parameters, so equals,
   * hashCode and copy ignore them.
   */
  val seamlessEnter: Boolean get() = DEFAULT_SEAMLESS_ENTER

  // FeedPager 列表切房参数。
  val feedPagerEngineReuse: Boolean get() = DEFAULT_FEED_PAGER_ENGINE_REUSE

  /**
   * Defaults to 200 ms.
   */
  val feedPagerIdlePreloadMs: Long get() = DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS

  companion object {
    /** 测试后端。 */
    const val TEST_API_BASE_URL = "https://staging.example"

    /** 正式后端。 */
    const val PROD_API_BASE_URL = "https://backend.example"

    /** 默认启用无缝进入。 */
    const val DEFAULT_SEAMLESS_ENTER = true

    /** FeedPager 列表切房默认复用播放引擎。 */
    const val DEFAULT_FEED_PAGER_ENGINE_REUSE = true

    /** FeedPager 静置后预加载的延时（毫秒）。 */
    const val DEFAULT_FEED_PAGER_IDLE_PRELOAD_MS = 200L
  }
}
