/*
 * Hosts a LiveContainerFragment in a standalone activity, configured by theme, initial page and
 * navigation mode from intent extras. createIntent writes those extras, and the requested* helpers
 * read them back, falling back to defaults. onCreate sets FLAG_SECURE based on the initial page,
 * then routes back presses to the fragment. On first creation it adds the fragment under a fixed
 * tag; after recreation it only looks the fragment up by that tag.
 */
package com.zb.live.sdk

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.WindowManager
import androidx.appcompat.app.AppCompatActivity
import app.bridge.LiveNavigationMode

/**
 * 独立 Activity 形态的直播容器。
 *
 * - [LiveContainerActivity]：默认形态。
 * - [LiveContainerLightActivity]：主题为 [LiveTheme.LIGHT] 时使用的形态。
 *
 * 启动方式：
 * ```
 * startActivity(LiveContainerActivity.createIntent(context))
 * ```
 */
open class LiveContainerActivity : AppCompatActivity() {

    /**
     * Held so the back callback can reach the fragment; it stays null if the tag lookup after
     * recreation finds nothing.
     */
    private var containerFragment: LiveContainerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        val initialPage = requestedPage()
        // This runs before super.onCreate, so the window flag is already set before any content
        // view is attached.
        setScreenCaptureProtected(
            shouldProtect = ScreenCaptureProtection.shouldProtect(initialPage.name, false),
        )
        super.onCreate(savedInstanceState)
        onBackPressedDispatcher.addCallback(
            this,
            SdkBackCallback(onBackPressedDispatcher) {
                // Counts as handled only when a fragment exists and its dispatchBack returns true;
                // with a null fragment this yields false.
                containerFragment?.dispatchBack() == true
            },
        )
        setContentView(R.layout.ac_live)

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would create a duplicate; only the reference is re-read.
        if (savedInstanceState == null) {
            // An unrecognized name makes valueOf throw; runCatching turns that into null, the same
            // result as a missing extra.
            val theme = intent.getStringExtra(EXTRA_THEME)?.let {
                runCatching { LiveTheme.valueOf(it) }.getOrNull()
            }
            val initialNavigationMode = requestedNavigationMode()
            val fragment = LiveContainerFragment.newInstance(
                theme = theme,
                resetOnExit = true,
                initialPage = initialPage,
                navigationMode = initialNavigationMode,
            )
            containerFragment = fragment
            supportFragmentManager.beginTransaction()
                .replace(R.id.container, fragment, FRAGMENT_TAG)
                .commit()
        } else {
            containerFragment = supportFragmentManager.findFragmentByTag(FRAGMENT_TAG)
                as? LiveContainerFragment
        }
    }

    /**
     * A missing or unrecognized extra falls back to HEADER_ENTRIES, the same default that
     * createIntent leaves out of the intent.
     */
    private fun requestedNavigationMode(): LiveNavigationMode {
        return intent.getStringExtra(EXTRA_NAVIGATION_MODE)
            ?.let { runCatching { LiveNavigationMode.valueOf(it) }.getOrNull() }
            ?: LiveNavigationMode.HEADER_ENTRIES
    }

    private fun requestedPage(): LivePage {
        return intent.getStringExtra(EXTRA_PAGE)
            ?.let { runCatching { LivePage.valueOf(it) }.getOrNull() }
            ?: LivePage.HOME
    }

    /**
     * FLAG_SECURE blocks screenshots and screen recording of this window while set.
     */
    internal fun setScreenCaptureProtected(shouldProtect: Boolean) {
        if (shouldProtect) {
            window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
    }

    companion object {
        private const val FRAGMENT_TAG = "live_container"
        private const val EXTRA_THEME = "extra_theme"
        private const val EXTRA_PAGE = "extra_page"
        private const val EXTRA_NAVIGATION_MODE = "extra_navigation_mode"

        /**
         * 构建一个启动 [LiveContainerActivity] 的 [Intent]。
         *
         * @param context Android Context
         * @param theme 容器主题；null 时不指定
         * @param page 初始页面
         * @param navigationMode 导航模式
         */
        internal fun createIntent(
            context: Context,
            theme: LiveTheme? = null,
            page: LivePage = LivePage.HOME,
            navigationMode: LiveNavigationMode = LiveNavigationMode.HEADER_ENTRIES,
        ): Intent {
            // LIGHT selects the light subclass; null or any other theme uses this class, but a
            // non-null theme name is still sent as an extra.
            val activityClass = when (theme) {
                LiveTheme.LIGHT -> LiveContainerLightActivity::class.java
                else -> LiveContainerActivity::class.java
            }
            return Intent(context, activityClass).apply {
                if (theme != null) {
                    putExtra(EXTRA_THEME, theme.name)
                }
                // Defaults are left out and restored on read, so createIntent(context) with no
                // other arguments carries no extras at all.
                if (page != LivePage.HOME) {
                    putExtra(EXTRA_PAGE, page.name)
                }
                if (navigationMode != LiveNavigationMode.HEADER_ENTRIES) {
                    putExtra(EXTRA_NAVIGATION_MODE, navigationMode.name)
                }
            }
        }
    }
}
