/*
 * Bridges Flutter's method and event channels to the LiveSDK singleton on Android. onMethodCall
 * dispatches each call by name and wraps its reply in an OnceResult bound to the main handler.
 * initialize runs SDK setup and then a wallet-balance probe to confirm the session, with a
 * 30-second timeout racing both. The initializing, authReady and attachedTabViews flags are shared
 * between these flows and the tab view factory, and open and openBottomTabs refuse to run while a
 * tab view is mounted. Container events from the SDK reach Dart only between onListen and
 * onCancel, and they are posted on the main thread.
 */
package com.welririx.live.flutter

import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LivePageLevel
import com.zb.live.sdk.LiveSDK
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.WalletBalance
import com.zb.live.sdk.WalletBalanceCallback
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import java.util.ArrayDeque

/**
 * Flutter plugin for the live SDK.
 *
 * Provides method channel init/open/close/wallet flows, container events on the
 * event channel, and registers the embedded tab view factory.
 */
class WelririxLiveSdkPlugin :
    FlutterPlugin,
    MethodCallHandler,
    ActivityAware,
    EventChannel.StreamHandler {

    private lateinit var methodChannel: MethodChannel
    private lateinit var eventChannel: EventChannel
    /**
     * Set only while Dart listens on the event channel; events emitted while it is null are
     * dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    private var appContext: Context? = null
    /**
     * Host activity, or null between detach and reattach; requireActivity turns null into an error
     * instead of opening without a host.
     */
    private var activity: Activity? = null
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * True from the start of initialize until success, failure or timeout; a second initialize
     * inside that window gets LIVE_BUSY.
     */
    private var initializing = false
    /**
     * Set by the wallet probe; isAuthReady and ensureAuthReady also require
     * LiveSDK.isInitialized(), so a stale true alone never reports ready.
     */
    private var authReady = false
    /**
     * Count of mounted tab views; while it is above zero, open and openBottomTabs reply
     * LIVE_CONTAINER_BUSY.
     */
    private var attachedTabViews = 0
    /**
     * Last attached container, read only by tabViewDiagnostics; any detach clears it, even if
     * another view is still counted.
     */
    private var tabContainerView: View? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        appContext = binding.applicationContext
        // Runs before the method handler is set, so the drawable id is stored before any Dart call
        // can reach the SDK.
        bindRtcDrawable(binding.applicationContext)
        methodChannel = MethodChannel(binding.binaryMessenger, CH_METHOD).also {
            it.setMethodCallHandler(this)
        }
        eventChannel = EventChannel(binding.binaryMessenger, CH_EVENT).also {
            it.setStreamHandler(this)
        }
        binding.platformViewRegistry.registerViewFactory(
            TAB_VIEW_TYPE,
            WelririxLiveTabFactory(this),
        )
    }

    /**
     * Drops the container callback so the SDK stops calling into a detached plugin; the lateinit
     * channels must already be set by onAttachedToEngine, or reading them throws.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        eventChannel.setStreamHandler(null)
        LiveSDK.setContainerCallback(null)
        appContext = null
        eventSink = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    /**
     * The activity is cleared during a configuration change and restored on reattach; calls in
     * between fail with "no host activity attached".
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activity = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
    }

    override fun onDetachedFromActivity() {
        activity = null
    }

    /**
     * The SDK callback is registered only while a listener exists, so container events always have
     * a sink to go to.
     */
    override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
        eventSink = events
        LiveSDK.setContainerCallback(containerCallback)
    }

    override fun onCancel(arguments: Any?) {
        eventSink = null
        LiveSDK.setContainerCallback(null)
    }

    /**
     * Null when no activity is attached or when the activity is not a FragmentActivity.
     */
    fun fragmentActivity(): androidx.fragment.app.FragmentActivity? =
        activity as? androidx.fragment.app.FragmentActivity

    fun onTabViewAttached(container: View) {
        tabContainerView = container
        attachedTabViews++
    }

    /**
     * The decrement never goes below zero, so an unmatched detach cannot make the counter
     * negative.
     */
    fun onTabViewDetached() {
        if (attachedTabViews > 0) attachedTabViews--
        tabContainerView = null
    }

    /**
     * Sends the same type and event keys as the requestClose and modeChanged events; a null
     * message is sent as an empty string.
     */
    fun reportTabViewError(message: String?) {
        emitEvent(
            hashMapOf(
                "type" to "tabViewError",
                "event" to "tabViewError",
                "message" to message.orEmpty(),
            ),
        )
    }

    /**
     * Every branch answers through once; exceptions thrown synchronously by a branch are mapped to
     * error codes below, while exceptions thrown later inside SDK callbacks are not caught here.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        val once = OnceResult(result, mainHandler)
        try {
            when (call.method) {
                "initialize" -> initialize(call, once)
                "ensureAuthReady" -> ensureAuthReady(once)
                "isAuthReady" -> once.success(authReady && LiveSDK.isInitialized())
                "getWalletBalance" -> getWalletBalance(once)
                "open" -> open(call, once)
                "close" -> {
                    // Errors from close are reported as LIVE_CLOSE_FAILED instead of reaching the
                    // generic catch; calling close before initialization is a successful no-op.
                    runCatching {
                        if (LiveSDK.isInitialized()) LiveSDK.close()
                        once.success(null)
                    }.onFailure { once.error("LIVE_CLOSE_FAILED", it.message, null) }
                }
                "openBottomTabs" -> openBottomTabs(call, once)
                "setTabVisible" -> once.success(true)
                "handleBack" -> {
                    // An uninitialized SDK short-circuits to false without calling handleBack, and
                    // any exception is also turned into false.
                    val handled = runCatching {
                        LiveSDK.isInitialized() && LiveSDK.handleBack()
                    }.getOrDefault(false)
                    once.success(handled)
                }
                "isInitialized" -> once.success(LiveSDK.isInitialized())
                "isS3Configured" -> once.success(LiveSDK.isFileUploadAvailable())
                "isFileUploadAvailable" -> once.success(LiveSDK.isFileUploadAvailable())
                "openRecharge" -> openRecharge(call, once)
                "tabViewDiagnostics" -> once.success(tabViewDiagnostics())
                else -> once.notImplemented()
            }
        } catch (e: IllegalStateException) {
            // IllegalStateException and any other throwable both map to LIVE_OPEN_FAILED, even for
            // methods that open nothing; when the throwable has no message, its class name is used
            // instead.
            once.error("LIVE_OPEN_FAILED", e.message, null)
        } catch (e: IllegalArgumentException) {
            once.error("LIVE_INVALID_ARGS", e.message, null)
        } catch (t: Throwable) {
            once.error("LIVE_OPEN_FAILED", t.message ?: t.javaClass.simpleName, null)
        }
    }

    /**
     * Arguments are checked before the busy flag, so a bad call never sets initializing; appSecret
     * may be empty.
     */
    private fun initialize(call: MethodCall, result: OnceResult) {
        val ctx = appContext
        val appId = call.argument<String>("appId").orEmpty()
        val hostUid = call.argument<String>("hostUid").orEmpty()
        val appSecret = call.argument<String>("appSecret").orEmpty()
        if (appId.isEmpty() || hostUid.isEmpty()) {
            result.error("LIVE_INVALID_ARGS", "appId and hostUid are required", null)
            return
        }
        if (ctx == null) {
            result.error("LIVE_INIT_FAILED", "plugin is not attached to an engine", null)
            return
        }
        if (initializing) {
            result.error("LIVE_BUSY", "initialize already in progress", null)
            return
        }
        val debuggable = parseDebuggable(call)
        // Runs before LiveSDK.initialize, so the SDK starts from an empty token store whenever the
        // environment changed.
        clearTokenStoreIfEnvChanged(ctx, appId, debuggable)
        Log.i(TAG, "initialize appId=$appId debuggable=$debuggable")
        initializing = true
        authReady = false
        // If neither the SDK nor the probe answers within INIT_TIMEOUT_MS, the call replies
        // LIVE_INIT_TIMEOUT; the other reply paths remove this runnable before replying.
        val timeoutRunnable = Runnable {
            initializing = false
            authReady = false
            result.error("LIVE_INIT_TIMEOUT", "silent login timed out", null)
        }
        mainHandler.postDelayed(timeoutRunnable, INIT_TIMEOUT_MS)
        runCatching {
            LiveSDK.initialize(
                ctx,
                LiveConfig(
                    appId,
                    hostUid,
                    appSecret,
                    debuggable,
                ),
                parseTheme(call.argument<String>("theme")),
            ) { success, message ->
                mainHandler.post {
                    // The SDK callback is re-posted so the flags and the reply are handled on the
                    // main thread; an SDK failure is returned as a map with success=false, not as
                    // a channel error.
                    if (!success) {
                        mainHandler.removeCallbacks(timeoutRunnable)
                        initializing = false
                        authReady = false
                        result.success(
                            hashMapOf(
                                "success" to false,
                                "error" to (message ?: "silent login failed"),
                            ),
                        )
                        return@post
                    }
                    // SDK init succeeded; confirm the session with a wallet probe.
                    probeSilentLogin { authOk, authMessage ->
                        mainHandler.removeCallbacks(timeoutRunnable)
                        // On success the reply carries the SDK's message, and on failure the
                        // probe's message; for example, a probe result of (false, null) gives
                        // error "silent login failed".
                        initializing = false
                        authReady = authOk
                        result.success(
                            hashMapOf(
                                "success" to authOk,
                                "error" to if (authOk) message else (authMessage ?: "silent login failed"),
                            ),
                        )
                    }
                }
            }
        }.onFailure { throwable ->
            mainHandler.removeCallbacks(timeoutRunnable)
            // An exception thrown synchronously by LiveSDK.initialize resets both flags and
            // replies LIVE_INIT_FAILED instead of a result map.
            initializing = false
            authReady = false
            result.error("LIVE_INIT_FAILED", throwable.message, null)
        }
    }

    /**
     * Compares the appId and debuggable flag stored by the previous initialize with the current
     * ones, and wipes the SDK token prefs when either differs.
     */
    private fun clearTokenStoreIfEnvChanged(context: Context, appId: String, debuggable: Boolean) {
        val prefs = context.getSharedPreferences(PLUGIN_PREFS, Context.MODE_PRIVATE)
        val lastAppId = prefs.getString(KEY_LAST_APP_ID, null)
        // A missing key yields null, so a first run never matches a stored false.
        val lastDebuggable = if (prefs.contains(KEY_LAST_DEBUGGABLE)) {
            prefs.getBoolean(KEY_LAST_DEBUGGABLE, false)
        } else {
            null
        }
        // Example: stored (A, false) and call (A, true) give changed=true; on the very first run
        // lastAppId is null, so the token store is cleared once.
        val changed = lastAppId != appId || lastDebuggable != debuggable
        if (changed) {
            context
                .getSharedPreferences(SDK_TOKEN_PREFS, Context.MODE_PRIVATE)
                .edit()
                .clear()
                .apply()
            Log.i(TAG, "cleared $SDK_TOKEN_PREFS after env/appId change")
        }
        // The current values are always written back, so the next call compares against this one.
        prefs.edit()
            .putString(KEY_LAST_APP_ID, appId)
            .putBoolean(KEY_LAST_DEBUGGABLE, debuggable)
            .apply()
    }

    /**
     * Accepts a Boolean or a number; for example, 1 gives true, 0 gives false, and a string or
     * missing value gives false.
     */
    private fun parseDebuggable(call: MethodCall): Boolean {
        val raw = call.argument<Any>("debuggable")
        return when (raw) {
            is Boolean -> raw
            is Number -> raw.toInt() != 0
            else -> false
        }
    }

    /**
     * onDone runs synchronously when the SDK is not initialized or getWalletBalance throws;
     * otherwise it runs later on the main handler through ProbeSilentLoginCallback.
     */
    private fun probeSilentLogin(onDone: (Boolean, String?) -> Unit) {
        if (!LiveSDK.isInitialized()) {
            onDone(false, "not initialized")
            return
        }
        runCatching {
            LiveSDK.getWalletBalance(ProbeSilentLoginCallback(this, onDone))
        }.onFailure { t ->
            Log.w(TAG, "silent login probe exception: ${t.message}")
            onDone(false, t.message)
        }
    }

    /**
     * Answers at once when already ready, otherwise probes again under its own timeout; if the
     * timeout fires first it replies false, and the late probe still updates authReady.
     */
    private fun ensureAuthReady(result: OnceResult) {
        if (authReady && LiveSDK.isInitialized()) {
            result.success(true)
            return
        }
        if (!LiveSDK.isInitialized()) {
            result.success(false)
            return
        }
        val timeoutRunnable = Runnable { result.success(false) }
        mainHandler.postDelayed(timeoutRunnable, INIT_TIMEOUT_MS)
        probeSilentLogin { ok, _ ->
            mainHandler.removeCallbacks(timeoutRunnable)
            authReady = ok
            result.success(ok)
        }
    }

    /**
     * Rejects the call before touching the SDK when it is not initialized; otherwise the reply
     * comes from the SDK callback, on whatever thread the SDK invokes it.
     */
    private fun getWalletBalance(result: OnceResult) {
        if (!LiveSDK.isInitialized()) {
            result.error("LIVE_NOT_INITIALIZED", "LiveSDK is not initialized", null)
            return
        }
        LiveSDK.getWalletBalance(object : WalletBalanceCallback {
            override fun onResult(code: Int, message: String, balance: WalletBalance?) {
                // The balance is sent both flat and nested under "balance"; a failure replies
                // LIVE_WALLET_FAILED with the numeric code as details, and an empty message
                // becomes "wallet query failed".
                if (code == 0 && balance != null) {
                    result.success(
                        hashMapOf(
                            "code" to code,
                            "message" to message,
                            "diamond" to balance.diamond,
                            "diamondDebt" to balance.diamondDebt,
                            "balance" to hashMapOf(
                                "diamond" to balance.diamond,
                                "diamondDebt" to balance.diamondDebt,
                            ),
                        ),
                    )
                } else {
                    result.error(
                        "LIVE_WALLET_FAILED",
                        message.ifEmpty { "wallet query failed" },
                        code,
                    )
                }
            }
        })
    }

    /**
     * Only one SDK container may exist, so a mounted tab view blocks this call; requireActivity
     * also rejects an uninitialized SDK or a missing activity.
     */
    private fun open(call: MethodCall, result: OnceResult) {
        if (attachedTabViews > 0) {
            result.error(
                "LIVE_CONTAINER_BUSY",
                "a LiveTabView is mounted; SDK allows only one container at a time",
                null,
            )
            return
        }
        val act = requireActivity(result) ?: return
        // A null or empty theme uses the SDK's default overload instead of parseTheme, which would
        // force DARK.
        val themeName = call.argument<String>("theme")
        if (themeName.isNullOrEmpty()) {
            LiveSDK.open(act)
        } else {
            LiveSDK.open(act, parseTheme(themeName))
        }
        result.success(null)
    }

    /**
     * Uses the same guards and theme handling as open, for the bottom-tab container.
     */
    private fun openBottomTabs(call: MethodCall, result: OnceResult) {
        if (attachedTabViews > 0) {
            result.error(
                "LIVE_CONTAINER_BUSY",
                "a LiveTabView is mounted; SDK allows only one container at a time",
                null,
            )
            return
        }
        val act = requireActivity(result) ?: return
        val themeName = call.argument<String>("theme")
        if (themeName.isNullOrEmpty()) {
            LiveSDK.openBottomTabs(act)
        } else {
            LiveSDK.openBottomTabs(act, parseTheme(themeName))
        }
        result.success(null)
    }

    /**
     * Does not check attachedTabViews and always passes a theme, so a missing theme becomes DARK.
     */
    private fun openRecharge(call: MethodCall, result: OnceResult) {
        val act = requireActivity(result) ?: return
        LiveSDK.openRecharge(act, parseTheme(call.argument<String>("theme")))
        result.success(null)
    }

    /**
     * Replies with the error itself and returns null, so callers only need to return; both
     * failures share LIVE_NOT_INITIALIZED.
     */
    private fun requireActivity(result: OnceResult): Activity? {
        if (!LiveSDK.isInitialized()) {
            result.error("LIVE_NOT_INITIALIZED", "LiveSDK is not initialized", null)
            return null
        }
        val act = activity
        if (act == null) {
            result.error("LIVE_NOT_INITIALIZED", "no host activity attached", null)
            return null
        }
        return act
    }

    /**
     * Posting keeps eventSink calls on the main thread whatever thread the SDK uses; if the sink
     * is null when the post runs, the payload is dropped.
     */
    private fun emitEvent(payload: HashMap<String, Any?>) {
        mainHandler.post { eventSink?.success(payload) }
    }

    /**
     * Registered with the SDK in onListen and removed in onCancel or onDetachedFromEngine.
     */
    private val containerCallback = object : LiveContainerCallback {
        override fun onRequestClose() {
            emitEvent(
                hashMapOf(
                    "type" to "onRequestClose",
                    "event" to "requestClose",
                ),
            )
        }

        override fun onModeChanged(mode: String) {
            emitEvent(
                hashMapOf(
                    "type" to "onModeChanged",
                    "event" to "modeChanged",
                    "mode" to mode,
                ),
            )
        }

        // Unlike the other container events, this payload has no type key; the level is sent as
        // its enum name.
        override fun onPageLevelChanged(level: LivePageLevel) {
            emitEvent(
                hashMapOf(
                    "event" to "pageLevelChanged",
                    "level" to level.name,
                ),
            )
        }
    }

    /**
     * isInitialized and hasContainer are always reported; the web keys appear only when a
     * container is attached.
     */
    private fun tabViewDiagnostics(): Map<String, Any> = buildMap {
        val root = tabContainerView
        put("isInitialized", LiveSDK.isInitialized())
        put("hasContainer", root != null)
        if (root == null) return@buildMap
        // Breadth-first search: prefer the first visible WebView, else the first one found.
        val queue = ArrayDeque<View>()
        queue.add(root)
        var firstWeb: WebView? = null
        var visibleWeb: WebView? = null
        while (queue.isNotEmpty()) {
            val view = queue.removeFirst()
            if (view is WebView) {
                if (firstWeb == null) firstWeb = view
                // Views of 1 pixel or less in either dimension count as not visible; the search
                // stops at the first visible WebView.
                if (view.visibility == View.VISIBLE && view.width > 1 && view.height > 1) {
                    visibleWeb = view
                    break
                }
            }
            if (view is ViewGroup) {
                for (i in 0 until view.childCount) {
                    queue.add(view.getChildAt(i))
                }
            }
        }
        val web = visibleWeb ?: firstWeb
        put("webFound", web != null)
        // WebView progress runs from 0 to 100 and is scaled to 0.0 to 1.0; for example, 45 gives
        // 0.45, and with no WebView the result is 0.0 with webLoading false.
        put("webProgress", (web?.progress ?: 0) / 100.0)
        put("webLoading", web != null && web.progress < 100)
    }

    companion object {
        private const val CH_METHOD = "welririx_live_sdk"
        private const val CH_EVENT = "welririx_live_sdk/events"
        private const val TAB_VIEW_TYPE = "welririx_live_sdk/tab"
        private const val TAG = "WelririxLive"
        /**
         * Used by the timeouts in both initialize and ensureAuthReady.
         */
        private const val INIT_TIMEOUT_MS = 30_000L
        private const val PLUGIN_PREFS = "welririx_live_plugin"
        /**
         * Cleared wholesale by clearTokenStoreIfEnvChanged when the appId or the debuggable flag
         * changes.
         */
        private const val SDK_TOKEN_PREFS = "live_sdk_token_store"
        private const val KEY_LAST_APP_ID = "last_app_id"
        private const val KEY_LAST_DEBUGGABLE = "last_debuggable"

        /** Bodies of the plugin's posted callbacks, for the Java callback classes. */
        @JvmStatic
        @JvmName("onEnsureAuthProbed")
        internal fun onEnsureAuthProbed(plugin: WelririxLiveSdkPlugin, timeout: ResultRunnable, result: OnceResult, ok: Boolean, message: String?): Any {
            // Same steps as the probe lambda in ensureAuthReady: cancel the timeout, store the
            // result, then reply; it returns Unit typed as Any.
            plugin.mainHandler.removeCallbacks(timeout)
            plugin.authReady = ok
            result.success(ok)
            return Unit
        }

        @JvmStatic
        @JvmName("onInitProbeResult")
        internal fun onInitProbeResult(plugin: WelririxLiveSdkPlugin, timeout: PluginRunnable, result: OnceResult, authOk: Boolean, authMessage: String?): Any {
            // Same steps as the probe lambda in initialize, except the error entry is null on
            // success instead of the SDK's message.
            plugin.mainHandler.removeCallbacks(timeout)
            plugin.initializing = false
            plugin.authReady = authOk
            result.success(
                hashMapOf(
                    "success" to authOk,
                    "error" to if (authOk) null else (authMessage ?: "silent login failed"),
                ),
            )
            return Unit
        }

        @JvmStatic
        @JvmName("onInitTimeout")
        internal fun onInitTimeout(plugin: WelririxLiveSdkPlugin, result: OnceResult) {
            // Same flag resets and error as the timeout runnable built in initialize.
            plugin.initializing = false
            plugin.authReady = false
            result.error("LIVE_INIT_TIMEOUT", "silent login timed out", null)
        }

        @JvmStatic
        @JvmName("postEvent")
        internal fun postEvent(plugin: WelririxLiveSdkPlugin, payload: HashMap<String, Any?>) {
            // Calls the sink directly without posting, so the caller's thread is used; a null sink
            // drops the payload.
            plugin.eventSink?.success(payload)
        }

        @JvmStatic
        @JvmName("onAuthTimeout")
        internal fun onAuthTimeout(result: OnceResult) {
            result.success(false)
        }

        fun parseTheme(name: String?): LiveTheme =
            when {
                // Only "LIGHT" in any letter case selects LIGHT; for example, "Light" gives LIGHT,
                // while null, "dark" or "blue" give DARK.
                name?.equals("LIGHT", ignoreCase = true) == true -> LiveTheme.LIGHT
                else -> LiveTheme.DARK
            }
    }

    /**
     * Looks up the app's drawable of that name and stores its id in the rtc module's R field;
     * getIdentifier returns 0 when the drawable is absent, and runCatching swallows any exception.
     */
    private fun bindRtcDrawable(context: Context) {
        runCatching {
            val resId = context.resources.getIdentifier(
                "live_ticket_blur_mask",
                "drawable",
                context.packageName,
            )
            com.zb.live.rtc.R.drawable.live_ticket_blur_mask = resId
        }
    }
}
