package com.zb.live.sdk

/**
 * SDK 容器回调接口，用于将内部导航和状态事件通知给 App 层
 *
 * 所有方法均提供默认空实现，App 层按需覆写即可。
 */
interface LiveContainerCallback {

    /** 用户/页面请求关闭直播容器 */
    fun onRequestClose() {}

    /** 请求切换宿主主 Tab */
    fun onHostTabSwitchRequested(direction: LiveTabDirection) {}

    /** 容器内进入二级页面 */
    fun didEnterSecondary() {}

    /** 容器内退出二级页面 */
    fun didExitSecondary() {}

    /** 即将进入二级页面 */
    fun willEnterSecondary() {}

    /** 即将退出二级页面 */
    fun willExitSecondary() {}

    /** 当前页面层级变化 */
    fun onPageLevelChanged(level: LivePageLevel) {}

    /** 模式变更 */
    fun onModeChanged(mode: String) {}
}
