/*
 * Hosts a LiveSDK fragment inside a Flutter platform view. When the container first attaches to a
 * window, attachFragment checks the host activity and SDK state, commits the fragment into the
 * container and tells the plugin; failures show a text message instead. dispose removes the
 * fragment synchronously, notifies the plugin, closes the SDK and blocks any later attach.
 */
package com.welririx.live.flutter

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.commit
import androidx.fragment.app.commitNow
import com.zb.live.sdk.LivePage
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.LiveTheme
import io.flutter.plugin.platform.PlatformView
import java.util.concurrent.atomic.AtomicInteger

/**
 * 单个直播 Tab 的 [PlatformView]。
 *
 * 通过 [FragmentManager] 把 LiveSDK 创建的 Fragment 挂到容器里。
 */
internal class WelririxLiveTabPlatformView(
  context: Context,
  private val viewId: Int,
  private val theme: LiveTheme,
  private val page: LivePage,
  private val plugin: WelririxLiveSdkPlugin,
) : PlatformView {

  companion object {
    /**
     * 每个 Tab 拿一个独立的容器 id。
     */
    private val NEXT_CONTAINER_ID = AtomicInteger(0x7ffe_0000)
  }

  /**
   * PlatformView 的根视图，LiveSDK 的 Fragment 挂在这个容器里。
   */
  internal val container: FrameLayout = FrameLayout(context).apply {
    // Each container takes the next id from a counter shared by all tabs, starting at 0x7ffe_0000,
    // so concurrent tabs give the fragment replace distinct targets.
    id = NEXT_CONTAINER_ID.getAndIncrement()
    layoutParams = FrameLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.MATCH_PARENT,
    )
    setBackgroundColor(Color.BLACK)
  }

  private var fragmentManager: FragmentManager? = null
  private var fragment: Fragment? = null
  /**
   * Set by the first attach attempt and by dispose, so attachFragment does its work at most once
   * and never after dispose.
   */
  private var attachRequested = false

  init {
    // 等容器第一次 attach 到窗口后，再 post 挂载 Fragment。
    container.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
      override fun onViewAttachedToWindow(v: View) {
        // The listener removes itself so re-attaching does not retry, and post defers the commit
        // until after the current attach pass.
        container.removeOnAttachStateChangeListener(this)
        container.post { attachFragment() }
      }

      override fun onViewDetachedFromWindow(v: View) = Unit
    })
  }

  fun attachFragment() {
    if (attachRequested) return
    attachRequested = true

    val activity = plugin.fragmentActivity()
    if (activity == null) {
      plugin.reportTabViewError(
        "host activity is not a FragmentActivity; MainActivity must extend FlutterFragmentActivity",
      )
      showError("Tab 嵌入需要 FlutterFragmentActivity")
      return
    }
    // Unlike the other failed checks, this one only reports and leaves the container empty.
    if (activity.isFinishing || activity.isDestroyed) {
      plugin.reportTabViewError("host activity is finishing")
      return
    }

    if (!LiveSDK.isInitialized()) {
      plugin.reportTabViewError("LiveSDK is not initialized")
      showError("直播未初始化")
      return
    }

    try {
      val fm = activity.supportFragmentManager
      fragmentManager = fm

      val frag = LiveSDK.createFragment(theme, page)
      fragment = frag
      // allowStateLoss lets the commit proceed after the activity saved its state; commit is
      // asynchronous, so the fragment mounts on a later frame.
      fm.commit(allowStateLoss = true) {
        replace(container.id, frag, "welririx_live_tab_$viewId")
      }
      plugin.onTabViewAttached(container)
    } catch (t: Throwable) {
      // Clearing both fields keeps dispose from removing a fragment that may never have been
      // committed.
      fragment = null
      fragmentManager = null
      plugin.reportTabViewError(t.message)
      showError(t.message ?: "createFragment 失败")
    }
  }

  private fun showError(message: String) {
    // Existing children are dropped so the message fills the black container alone.
    container.removeAllViews()
    container.addView(
      TextView(container.context).apply {
        text = message
        setTextColor(Color.WHITE)
        gravity = Gravity.CENTER
        textSize = 14f
        layoutParams = FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT,
        )
      },
    )
  }

  override fun getView(): View = container

  override fun dispose() {
    // Setting the flag first stops a still-pending posted attach from mounting a fragment after
    // dispose.
    attachRequested = true
    val fm = fragmentManager
    val frag = fragment
    if (fm != null && frag != null) {
      try {
        // Removed at once, so the fragment gives the container slot back before a new tab mounts.
        fm.commitNow(allowStateLoss = true) { remove(frag) }
      } catch (_: Throwable) {
        // 移除失败时忽略。
      }
      // The plugin is notified and the SDK closed only when a fragment was attached, even if the
      // remove above threw.
      plugin.onTabViewDetached()
      // createFragment's host contract: close the runtime once the fragment is removed, which
      // leaves the room and frees the container slot.
      runCatching { if (LiveSDK.isInitialized()) LiveSDK.close() }
    }
    fragment = null
    fragmentManager = null
  }

  // 以下回调无需处理，留空实现。
  override fun onFlutterViewAttached(view: View) = Unit
  override fun onFlutterViewDetached() = Unit

  override fun onInputConnectionLocked() = Unit
  override fun onInputConnectionUnlocked() = Unit
}
