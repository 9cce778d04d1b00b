/*
 * Acts as the public entry point for a live-streaming runtime: it builds or reuses the runtime,
 * shows it as a full-screen activity or an embedded fragment, queries the wallet balance and
 * routes back presses. When initialize gets a config equal to the installed one, it reuses the
 * current runtime. Otherwise it tears down the previous generation (router, coroutine jobs,
 * network callback, session jobs and IM handlers) and builds fresh SdkRuntime services tied to a
 * new generation number. The open and createFragment paths require a finished initialize and share
 * the single SdkRuntime container slot, so at most one container is active. The two volatile
 * fields record whether initialize completed and which config it installed.
 */
package com.zb.live.sdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import androidx.fragment.app.Fragment
import app.api.ValidationGate
import app.bridge.DomainInitializer
import app.bridge.LiveNavigationMode
import app.bridge.NetworkChangeCallback
import app.bridge.OpenPayPageAction
import app.bridge.RuntimeSession
import app.bridge.SdkRuntime
import app.call.session.ImManager
import app.debug.DebugFlags
import app.domain.DomainRouter
import app.gift.GiftManager
import app.logging.LiveLog
import app.metrics.MetricsTracker
import app.packages.RtmpProtocol
import app.rtc.RtcController
import app.state.CounterBox
import app.system.SystemService
import com.zb.live.sdk.LiveSDKKt.walletBalanceOrZero
import com.zb.live.sdk.feed.FeedAcceptTrace
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import live.auth.AuthManager
import live.auth.TokenStore

/**
 * **LiveSDK** — 直播 UI 入口门面。
 *
 * 推荐用法：
 * 1. [initialize] 完成运行时初始化与预热。
 * 2. [open] / [createFragment] 展示直播容器。
 * 3. [close] 退出，SDK 初始化状态保留供下次复用。
 */
object LiveSDK {

    private const val TAG = "LiveSDK"

    /**
     * Becomes true only at the end of initialize; open, createFragment, getWalletBalance and
     * handleBack all check it before doing any work.
     */
    @Volatile private var initialized: Boolean = false
    /**
     * Compared with == against the incoming config to choose between the reuse path and a full
     * rebuild.
     */
    @Volatile private var installedConfig: LiveConfig? = null

    /**
     * 初始化 SDK，幂等（已初始化且配置相同时复用现有运行时）。
     *
     * 成功后 [open]/[createFragment] 可用。一般放在 [android.app.Application.onCreate]。
     *
     * @param context Android Context；会自动取 applicationContext，不必持有 Activity
     * @param config 凭证配置
     * @param theme 默认主题（若省略用 [LiveTheme.LIGHT]）。显式值会覆盖本次调用的默认主题。
     * @param callback 运行时就绪回调，在调用线程执行
     */
    @JvmOverloads
    @JvmStatic
    fun initialize(
        context: Context,
        config: LiveConfig,
        theme: LiveTheme = LiveTheme.LIGHT,
        callback: ((Boolean, String?) -> Unit)? = null
    ) {
        // Both checks run before any state is touched, so a blank appId or hostUid throws
        // IllegalArgumentException and leaves the current runtime as it was.
        require(!config.appId.isNullOrBlank()) { "LiveConfig.appId is required" }
        require(!config.hostUid.isNullOrBlank()) { "LiveConfig.hostUid is required" }
        // Reuse path: there is no generation bump and no teardown, only a theme update, a restart
        // of domain initialization on IO inside the existing session scope, and the ready
        // callback.
        if (initialized && installedConfig == config) {
            SdkRuntime.liveTheme = theme
            SdkRuntime.domainRouter.close()
            val router = SdkRuntime.domainRouter
            SdkRuntime.sessionScope.launch(Dispatchers.IO) {
                DomainInitializer(router).execute()
            }
            notifyRuntimeReady(callback)
            LiveLog.info(TAG, "initialize reused existing runtime")
            return
        }
        val appContext = context.applicationContext
        // The counter is incremented first so that closures holding an older generation, such as
        // the router readiness check and the network callback, see a mismatch from this point on.
        val nextGeneration = SdkRuntime.generation.incrementAndGet()
        // Cleared during teardown and reassigned once the new auth and token store exist.
        SdkRuntime.activeSession = null
        // 关闭上一代域名路由，阻止其继续工作
        if (SdkRuntime.domainRouterOrNull != null) {
            val previousRouter = SdkRuntime.domainRouter
            // Setting the flag, closing and cancelling pending calls happen as one step for any
            // code that synchronizes on the same stateLock.
            synchronized(previousRouter.stateLock) {
                previousRouter.closed = true
                previousRouter.close()
                previousRouter.pendingCalls.cancelAll()
            }
        }
        // Cancelling the old root job cancels every coroutine launched in the old sessionScope,
        // including earlier domain-init and warmup tasks.
        SdkRuntime.rootJob.cancel()
        SdkRuntime.initJob?.cancel()
        SdkRuntime.initJob = null
        // Looks up the previous context's ConnectivityManager, because that is where the old
        // callback was registered; on a first initialize both values are null and nothing is
        // unregistered.
        val previousConnectivityManager = SdkRuntime.appContext?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val previousNetworkCallback = SdkRuntime.networkCallback
        SdkRuntime.networkCallback = null
        if (previousConnectivityManager != null && previousNetworkCallback != null) {
            // unregisterNetworkCallback throws for a callback that is not registered, so any
            // failure is swallowed.
            runCatching { previousConnectivityManager.unregisterNetworkCallback(previousNetworkCallback) }
        }
        // Moves the session state to the new generation and returns the detached old session so
        // its jobs and query can be cancelled here.
        val detachedSession = SdkRuntime.sessionState.advanceGeneration(nextGeneration)
        detachedSession.homeJob?.cancel()
        detachedSession.roomJob?.cancel()
        detachedSession.homeQuery?.cancel()
        detachedSession.tokenJob?.cancel()
        // The old IM manager is not discarded: its handlers are detached and its heartbeat and
        // signal are cancelled, and it is then reattached to the new generation further down.
        val existingImManager = detachedSession.manager
        existingImManager?.let { manager ->
            manager.roomEventHandler = null
            manager.privateMessageHandler = null
            manager.stateHandler = null
            manager.heartbeatTimer.cancel()
            manager.tokenHandler = null
            manager.handlerSignal.cancel()
        }
        // A SupervisorJob keeps one failing child, such as a failed warmup, from cancelling its
        // siblings; the scope dispatches on Main.immediate by default.
        val rootJob = SupervisorJob()
        SdkRuntime.rootJob = rootJob
        SdkRuntime.sessionScope = CoroutineScope(rootJob + Dispatchers.Main.immediate)
        // Read again after the increment; it matches nextGeneration unless another initialize has
        // incremented the counter in the meantime.
        val generation = SdkRuntime.generation.get()

        SdkRuntime.appContext = appContext.applicationContext
        SdkRuntime.liveConfig = config
        SdkRuntime.liveTheme = theme
        LiveLog.enabled = config.debuggable
        ImManager.debugEnabled = config.debuggable

        // Every field is reset right after construction, so the new runtime starts with no
        // session, profile or tokens, whatever the store held before.
        SdkRuntime.tokenStore = TokenStore(appContext.applicationContext)
        with(SdkRuntime.tokenStore) {
            session = null
            profile = null
            expiresAt = 0L
            accessToken = ""
            refreshToken = ""
            openId = ""
            userId = ""
            level = 0
            nickname = ""
        }
        val tokenStore = SdkRuntime.tokenStore
        val connectivityManager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = connectivityManager?.activeNetwork
        // The network counts as ready when there is no ConnectivityManager, or when the active
        // network has both INTERNET and VALIDATED; for example, INTERNET without VALIDATED yields
        // false, and no active network yields null == true, which is false.
        val networkReady = connectivityManager == null || activeNetwork?.let {
            connectivityManager.getNetworkCapabilities(it)?.let { caps ->
                caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            }
        } == true
        SdkRuntime.validationGate = ValidationGate(networkReady)
        SdkRuntime.defaultNetwork = CounterBox(activeNetwork)
        // The readiness lambda returns false once a newer generation exists or no network is
        // active, so this router stops counting as ready after the next initialize.
        SdkRuntime.domainRouterOrNull = DomainRouter(
            appContext.applicationContext,
            config.apiBaseUrl,
            !config.debuggable,
            SdkRuntime::awaitReadyCall,
            { generation == SdkRuntime.generation.get() && connectivityManager?.activeNetwork != null },
            SdkRuntime.sessionScope
        )
        val router = SdkRuntime.domainRouter
        // Auth delegates host selection, failure reporting and refresh to the router, and nickname
        // updates are written to the token store captured above.
        SdkRuntime.auth = AuthManager(
            config,
            SdkRuntime.tokenStore,
            { router.signingHost() },
            { router.reportFailure() },
            { router.refresh() },
            { router.markRequestFailed() },
            { nickname -> tokenStore.nickname = nickname },
            { router.onAccountInvalidated() },
            { router.awaitRefreshCompleted() }
        )
        SdkRuntime.activeSession = RuntimeSession(
            generation,
            SdkRuntime.sessionScope,
            SdkRuntime.auth,
            SdkRuntime.tokenStore
        )
        // The base URLs are read through lambdas at each use, so packages follow the router's
        // current and fallback hosts instead of a fixed value.
        SdkRuntime.packages = RtmpProtocol(
            appContext.applicationContext,
            { router.currentBaseUrl() },
            { router.fallbackBaseUrls() }
        )
        // RTC is enabled only when feedPagerEngineReuse is set, and its log sink is attached only
        // in debuggable builds.
        SdkRuntime.rtc = RtcController(appContext.applicationContext).also {
            it.enabled = config.feedPagerEngineReuse
            if (config.debuggable) it.logSink = FeedAcceptTrace::logRtc
        }
        DebugFlags.enabled = config.debuggable
        SdkRuntime.gift = GiftManager(appContext.applicationContext)
        SdkRuntime.metrics = MetricsTracker(appContext.applicationContext, config)
        SdkRuntime.system = SystemService(
            appContext.applicationContext,
            OpenPayPageAction(appContext)
        )
        (appContext.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.let { manager ->
            val callbackGeneration = SdkRuntime.generation.get()
            val networkCallback = NetworkChangeCallback(callbackGeneration)
            // On API 24 and above the default network is tracked; below that, any network with
            // INTERNET is tracked. networkCallback is stored only after registration succeeds, so
            // the next initialize unregisters only a registered callback.
            runCatching {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    manager.registerDefaultNetworkCallback(networkCallback)
                } else {
                    manager.registerNetworkCallback(
                        NetworkRequest.Builder()
                            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                            .build(),
                        networkCallback
                    )
                }
                SdkRuntime.networkCallback = networkCallback
            }.onFailure {
                // 无法监听网络恢复时不再等待网络校验
                SdkRuntime.validationGate.forceReady()
                LiveLog.warn("SdkRuntime", "network recovery listener unavailable: ${it.message}", null)
            }
        }
        SdkRuntime.sessionScope.launch(Dispatchers.IO) {
            DomainInitializer(router).execute()
        }
        // The boolean tells onSessionAttached whether the manager is reused (false) or newly
        // created (true).
        if (existingImManager != null) {
            SdkRuntime.onSessionAttached(generation, existingImManager, false)
            LiveLog.info("SdkRuntime", "IM manager retained for runtime generation=$generation")
        } else {
            SdkRuntime.onSessionAttached(generation, ImManager(appContext.applicationContext), true)
        }
        // 后台预热 packages
        val packages = SdkRuntime.packages
        // Warmup runs with this generation and on failure only logs; it never fails initialize.
        SdkRuntime.sessionScope.launch(Dispatchers.IO) {
            runCatching { packages.getModule(generation) }
                .onFailure { error ->
                    LiveLog.warn("SdkRuntime", "packages warmup failed: ${error.message}", null)
                }
        }

        // Both fields are set only after every step above has returned, and then the callback runs
        // on the caller's thread.
        installedConfig = config
        initialized = true
        notifyRuntimeReady(callback)
    }

    /**
     * Always reports (true, null); there is no failure path through this callback.
     */
    private fun notifyRuntimeReady(callback: ((Boolean, String?) -> Unit)?): Unit? =
        callback?.invoke(true, null)

    /**
     * 主动关闭直播运行时；SDK 初始化状态保留，**可被 [open] 复用**。
     */
    @JvmStatic
    fun close() {
        SdkRuntime.closeLive()
    }

    /**
     * 查询钱包余额；失败时回调余额为零。回调在主线程执行。
     */
    @JvmStatic
    fun getWalletBalance(callback: WalletBalanceCallback) {
        // Throws IllegalStateException when called before initialize.
        check(initialized) { "Call LiveSDK.initialize() before getWalletBalance()" }
        SdkRuntime.mainScope.launch(Dispatchers.IO) {
            val balanceResult = runCatching { SdkRuntime.auth.fetchWalletBalance() }
            balanceResult.exceptionOrNull()?.let { LiveLog.error(TAG, "getWalletBalance failed", it) }
            // A failed fetch passes code -1 and its message with the fallback balance, so callers
            // can tell it from an empty wallet.
            val failure = balanceResult.exceptionOrNull()
            // For example, a fetch returning 120 delivers (0, "ok", walletBalanceOrZero(120)),
            // while an exception with a null message delivers (-1, "", walletBalanceOrZero applied
            // to the failed Result).
            withContext(Dispatchers.Main) {
                // The balance itself on success, the failed Result otherwise.
                callback.onResult(if (failure == null) 0 else -1, if (failure == null) "ok" else failure.message.orEmpty(), walletBalanceOrZero(balanceResult.getOrElse { balanceResult }))
            }
        }
    }

    /** 交给活跃容器处理返回键；未初始化或无处理者时返回 false。 */
    @JvmStatic
    fun handleBack(): Boolean {
        // Before initialize there is nothing to route to, so the press is left to the host.
        if (!initialized) {
            return false
        }
        // With no registered backHandler the press is reported as not handled.
        return SdkRuntime.backHandler?.invoke() ?: false
    }

    @JvmOverloads
    @JvmStatic
    fun open(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, LivePage.HOME, theme, LiveNavigationMode.HEADER_ENTRIES)
    }

    @JvmOverloads
    @JvmStatic
    fun openBottomTabs(activity: Activity, theme: LiveTheme? = null) {
        launch(activity, LivePage.HOME, theme, LiveNavigationMode.BOTTOM_TABS)
    }

    /**
     * Unlike createFragment, an already active container makes this log and return silently
     * instead of throwing; an explicit theme wins, and otherwise the runtime's theme is used.
     */
    private fun launch(activity: Activity, page: LivePage, theme: LiveTheme?, navMode: LiveNavigationMode) {
        check(initialized) { "Call LiveSDK.initialize() before open()" }
        if (SdkRuntime.containerRef?.get() != null) {
            LiveLog.warn(TAG, "open ignored: container already active", null)
            return
        }
        val effectiveTheme = theme ?: SdkRuntime.liveTheme ?: error("LiveSDK is not initialized")
        val intent = LiveContainerActivity.createIntent(activity, effectiveTheme, page, navMode)
        activity.startActivity(intent)
    }

    /**
     * 直接打开独立「账户充值」界面（底部导航「充值」按钮等场景）。
     *
     * 已有嵌入式运行时可处理时直接复用；否则需已 [initialize]。
     */
    @JvmStatic
    fun openRecharge(activity: Activity, theme: LiveTheme) {
        // An embedded runtime that accepts "recharge" handles it in place; only when it declines
        // or is absent does this fall through to launch, which requires initialize.
        if (SdkRuntime.onOpenPage?.invoke("recharge") == true) {
            LiveLog.info(TAG, "openRecharge reused active embedded runtime")
            return
        }
        launch(activity, LivePage.RECHARGE, theme, LiveNavigationMode.HEADER_ENTRIES)
    }

    /**
     * 注入容器回调；传 null 清除。
     */
    @JvmStatic
    fun setContainerCallback(callback: LiveContainerCallback?) {
        // Replaces any previous callback; there is at most one.
        SdkRuntime.containerCallback = callback
    }

    /**
     * Every createFragment overload funnels into the four-argument form, with defaults of a null
     * theme, HOME, BOTTOM_TABS and AUTOMATIC.
     */
    @JvmOverloads
    @JvmStatic
    fun createFragment(theme: LiveTheme? = null): Fragment = createFragment(theme, LivePage.HOME)

    /** @param page 进入容器时展示的页面 */
    @JvmStatic
    fun createFragment(page: LivePage): Fragment = createFragment(null, page)

    /** @param embedMode 见 [LiveEmbedMode] */
    @JvmStatic
    fun createFragment(embedMode: LiveEmbedMode): Fragment =
        createFragment(null, LivePage.HOME, embedMode)

    @JvmStatic
    fun createFragment(theme: LiveTheme?, embedMode: LiveEmbedMode): Fragment =
        createFragment(theme, LivePage.HOME, embedMode)

    /**
     * 嵌入式直播流：在宿主自有 Tab 内用 FragmentManager 挂载，替代 [open] 的全屏 Activity。
     *
     * 与 Activity 方式互斥：同一时刻只允许一个活跃容器（见 [SdkRuntime.claimContainer]），
     * 已有活跃容器时抛 [IllegalStateException]。
     *
     * ### 宿主集成
     *
     * 宿主移除 fragment 时需同步调用 [LiveSDK.close]，否则容器保持占用，下次 createFragment 抛 IllegalStateException：
     *
     * ```kotlin
     * parentFragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
     * LiveSDK.close()
     * ```
     */
    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: LivePage): Fragment =
        createFragment(theme, page, LiveEmbedMode.BOTTOM_TABS)

    @JvmStatic
    fun createFragment(page: LivePage, embedMode: LiveEmbedMode): Fragment =
        createFragment(null, page, embedMode)

    @JvmStatic
    fun createFragment(theme: LiveTheme?, page: LivePage, embedMode: LiveEmbedMode): Fragment =
        createFragment(theme, page, embedMode, LiveSecondaryPresentation.AUTOMATIC)

    @JvmStatic
    fun createFragment(
        theme: LiveTheme?,
        page: LivePage,
        embedMode: LiveEmbedMode,
        secondaryPresentation: LiveSecondaryPresentation
    ): Fragment {
        // The early check fails before a fragment is built, but the slot is reserved only by
        // claimContainer below; if that claim returns false, the new fragment is dropped and
        // IllegalStateException is thrown.
        check(initialized) { "Call LiveSDK.initialize() before createFragment()" }
        check(SdkRuntime.containerRef?.get() == null) {
            "Live container already active; call LiveSDK.close() or destroy the embed first"
        }
        // The runtime theme is the fallback, so a theme updated by a repeated initialize applies
        // to later fragments.
        val effectiveTheme = theme ?: SdkRuntime.liveTheme ?: error("LiveSDK is not initialized")
        val fragment = LiveContainerFragment.newInstance(
            theme = effectiveTheme,
            fullscreen = false,
            page = page,
            embedMode = embedMode,
            androidSecondaryPresentation = secondaryPresentation
        )
        check(SdkRuntime.claimContainer(fragment)) {
            "Live container already active; call LiveSDK.close() or destroy the embed first"
        }
        return fragment
    }

    @JvmStatic
    fun isInitialized(): Boolean = initialized

    /** SDK 是否已具备文件上传能力（初始化后即可用）。 */
    @JvmStatic
    fun isFileUploadAvailable(): Boolean {
        // Tracks only the initialized flag; there is no separate upload setup.
        return initialized
    }

    /**
     * Returns the same value as isFileUploadAvailable.
     */
    @JvmStatic
    fun isR2Configured(): Boolean = isFileUploadAvailable()

    /**
     * Returns the same value as isFileUploadAvailable.
     */
    @JvmStatic
    fun isS3Configured(): Boolean = isFileUploadAvailable()

    /**
     * Returns true in every state, including before initialize.
     */
    @JvmStatic
    fun isAuthReady(): Boolean = true

}
