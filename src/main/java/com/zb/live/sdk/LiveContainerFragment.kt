/*
 * Hosts the live web page over a native feed pager and wires the container into the process-wide
 * SdkRuntime. onCreate claims the single container slot; only the owner binds the runtime hooks,
 * attaches the native feed (completed later by attachFeedController) and clears the hooks again in
 * onDestroyView. loadEntry resolves the page URL off the main thread, tagged with loadGeneration
 * so that only the latest load reaches applyResolvedEntry. Route reports from the page update
 * currentPage, which drives the page level sent to the host, touch routing between page and pager,
 * and leaving a secondary presentation. Back, close, image pick and room-entry steps return
 * through the companion's static entry points.
 */
package com.zb.live.sdk

import android.Manifest
import android.app.Dialog
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.bridge.BridgeBinding
import app.bridge.LiveNavigationMode
import app.bridge.SdkRuntime
import app.live.resources.VersionInfo
import app.logging.LiveLog
import app.rtc.CallbackDispatchTask
import com.zb.live.sdk.container.LiveRoomCoordinator
import com.zb.live.sdk.feed.LiveFeedController
import com.zb.live.sdk.feed.LiveFeedPager
import com.zb.live.sdk.player.LivePlayerController
import com.zb.live.web.LiveBridge
import com.zb.live.web.LiveGestureFrameLayout
import com.zb.live.web.LiveWebView
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The live container: the H5 page in a transparent [LiveWebView] (bridge "NativeBridge") over the
 * native feed pager, with the gift overlay and the transition cover host above. Hosted full screen
 * by [LiveContainerActivity] or embedded in a host tab ([LiveSDK.createFragment]).
 */
class LiveContainerFragment : Fragment() {

    /**
     * Set in onViewCreated and destroyed in onDestroyView without being cleared, so members that
     * may run later check viewsReady before touching it.
     */
    internal lateinit var webView: LiveWebView
    internal lateinit var bridge: LiveBridge
    private var root: LiveGestureFrameLayout? = null
    private var webHost: FrameLayout? = null
    private var coverHost: FrameLayout? = null
    private var pager: LiveFeedPager? = null
    private var feed: LiveFeedController? = null
    private var player: LivePlayerController? = null
    private var coordinator: LiveRoomCoordinator? = null

    /**
     * True only between onViewCreated and onDestroyView; posted hooks, async results and companion
     * entry points check it because they can arrive after the view is gone.
     */
    internal var viewsReady = false
    /**
     * Follows resume/pause and hide/show; a secondary route only goes ahead when the fragment is
     * resumed and this is true.
     */
    internal var hostVisible = true
    internal var secondaryPresented = false
    /**
     * Set by prepareSecondaryPresentation and cleared by finishSecondaryEnter or exitSecondary;
     * while it is set, another prepare is answered true at once without starting a second
     * transition.
     */
    internal var secondaryTransitionInFlight = false
    /**
     * The page's panel and the keyboard are tracked apart because the panel also stops web touch
     * pass-through, while the keyboard only blocks the pager.
     */
    internal var h5PanelBlocksPager = false
    internal var imeBlocksPager = false
    /**
     * Set by a main-frame load error or a failed entry lookup, and cleared again when the page
     * reports a render.
     */
    internal var pageLoadFailed = false
    internal var feedSurfaceVisible = true
    /** Last rooms-loaded event, replayed when the page (re)renders its home route. */
    internal var latestRecommendLoadEvent: Pair<String, Map<String, Any>>? = null
    internal val roomEntryPresentation = RoomEntryPresentation(this)

    /**
     * Main.immediate runs launched code at once when already on the main thread; SupervisorJob
     * keeps one failing child from cancelling the others; onDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * False when another container already held the slot; such a container leaves all runtime
     * hooks, gifts and the native feed alone.
     */
    private var ownsRuntime = false
    /**
     * Bumped by each loadEntry; entry results and the secondary paint timeout compare their own
     * number against it and drop themselves when stale.
     */
    private var loadGeneration = 0
    /**
     * The entry URL with theme, nav and embed parameters but before any page route is appended;
     * openPage appends a different page to it.
     */
    private var entryUrl: String? = null
    private var currentPage = "home"
    private var roomVisible = false
    /**
     * Null until the first report, so the first reportPageLevel always notifies the host.
     */
    private var reportedLevel: LivePageLevel? = null
    private var secondaryPage: String? = null
    /**
     * Where the web history stood before a secondary route opened; onBackDispatched uses it to
     * jump straight back.
     */
    private var secondaryReturnPoint: HostSecondaryReturnPoint? = null
    private var secondaryDialog: Dialog? = null
    private var secondaryTransition: RoomDialogTransition? = null
    /**
     * At most one picker callback waits; a new pick replaces whatever callback was waiting.
     */
    private var pendingImagePick: ((String?, String?) -> Unit)? = null
    private lateinit var pickImage: ActivityResultLauncher<String>
    private lateinit var requestMediaPermission: ActivityResultLauncher<String>

    /**
     * These read the arguments bundle on each access; a missing key falls back to full screen,
     * HOME, HEADER_ENTRIES, BOTTOM_TABS or AUTOMATIC, while an unknown stored name makes valueOf
     * throw.
     */
    private val fullscreen get() = requireArguments().getBoolean(ARG_FULLSCREEN, true)
    private val resetOnExit get() = requireArguments().getBoolean(ARG_RESET_ON_EXIT, false)
    /**
     * An unknown theme name yields null rather than an exception, unlike the other enum arguments.
     */
    private val theme get() = requireArguments().getString(ARG_THEME)?.let { runCatching { LiveTheme.valueOf(it) }.getOrNull() }
    private val entryPage get() = LivePage.valueOf(requireArguments().getString(ARG_PAGE, LivePage.HOME.name))
    private val navigationMode get() = LiveNavigationMode.valueOf(requireArguments().getString(ARG_NAVIGATION_MODE, LiveNavigationMode.HEADER_ENTRIES.name))
    private val embedMode get() = LiveEmbedMode.valueOf(requireArguments().getString(ARG_EMBED_MODE, LiveEmbedMode.BOTTOM_TABS.name))
    private val secondaryPresentation get() = LiveSecondaryPresentation.valueOf(requireArguments().getString(ARG_SECONDARY, LiveSecondaryPresentation.AUTOMATIC.name))

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The activity path claims the single container slot here; createFragment already holds it.
        ownsRuntime = SdkRuntime.claimContainer(this)
        if (!ownsRuntime) LiveLog.warn(TAG, "another live container is active; this one stays unbound", null)
        // Launchers must be registered before the fragment is started, which is why they are set
        // up here rather than when a pick is requested.
        @Suppress("UNCHECKED_CAST")
        pickImage = registerForActivityResult(ActivityResultContracts.GetContent(), FragmentCallback(this, 0) as ActivityResultCallback<Uri?>)
        @Suppress("UNCHECKED_CAST")
        requestMediaPermission = registerForActivityResult(ActivityResultContracts.RequestPermission(), FragmentCallback(this, 1) as ActivityResultCallback<Boolean>)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.fragment_live_container, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        root = view as LiveGestureFrameLayout
        webHost = view.findViewById(R.id.live_web_host)
        coverHost = view.findViewById(R.id.live_cover_host)
        pager = view.findViewById(R.id.live_feed_pager)
        webView = view.requireViewById(R.id.live_web_view)
        setupWebView()
        ViewCompat.setOnApplyWindowInsetsListener(view, FragmentCallback(this, 0))
        // Only an embedded container can take host tab swipes; a full-screen one always gives
        // false.
        view.sdkControlsHostTabGestures = usesHostTabSwipeCallback()
        // Set before the calls below, since bindRuntime's hooks, updateTouchRouting and
        // applyResolvedEntry return early while it is false.
        viewsReady = true
        // Only the slot owner installs hooks, so a second container cannot overwrite the active
        // one's.
        if (ownsRuntime) bindRuntime(view)
        maybeAttachNativeFeed()
        updateTouchRouting()
        reportPageLevel()
        // Loading starts last, after the bridge, hooks and feed exist, so the page finds them on
        // its first calls.
        loadEntry()
    }

    private fun setupWebView() {
        bridge = LiveBridge(webView)
        webView.addJavascriptInterface(bridge, LiveBridge.JS_INTERFACE_NAME)
        webView.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                onRouteChanged(url)
                // The session goes in once per load; the page also asks for it with auth_getSession.
                scope.launch {
                    val session = withContext(Dispatchers.IO) {
                        // A failing login yields null and skips injection; viewsReady is checked
                        // again because the IO work can outlast the view.
                        runCatching { SdkRuntime.auth.login(null); SdkRuntime.auth.toStateJson() }.getOrNull()
                    }
                    if (session != null && viewsReady) injectSession(session, this@LiveContainerFragment)
                }
                // Reports whether the SPA has drawn into #app; an empty document counts as a failed load.
                SpaRenderedCheck(this@LiveContainerFragment).invoke { rendered ->
                    if (!rendered) LiveLog.warn(TAG, "page finished without content in #app url=$url", null)
                }
            }

            override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
                // Only a failure of the main document marks the load as failed; errors on images,
                // scripts and other subresources are ignored.
                if (request.isForMainFrame) {
                    pageLoadFailed = true
                    LiveLog.warn(TAG, "page load failed: ${error.description}", null)
                }
            }

            // Single-page route changes update history without finishing a page load, so routes
            // are also taken from history updates.
            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) = onRouteChanged(url)
        }
    }

    /** Sets the SdkRuntime hooks the bridge actions call into this container. */
    private fun bindRuntime(view: View) {
        // Held weakly so the runtime does not keep the activity alive after this container is
        // gone.
        SdkRuntime.activityRef = WeakReference(requireActivity())
        val generation = SdkRuntime.generation.get()
        // Null values are dropped before emitting, e.g. {a=1, b=null} reaches the page as {a=1}.
        val binding = BridgeBinding(generation) { event, data ->
            bridge.emitEvent(event, data.filterValues { it != null }.mapValues { it.value!! })
        }
        SdkRuntime.eventSink = binding
        // The IM client's handlers carry the binding, so IM events reach this page.
        SdkRuntime.sessionState.getManager(generation)?.let { SdkRuntime.setHandlers(generation, it, binding) }
        SdkRuntime.backHandler = { dispatchBack() }
        // With no activity attached the close request is dropped; otherwise it runs later on the
        // view's queue.
        SdkRuntime.onCloseRequested = { activity?.let { view.post(FragmentTaskRunnable(this, it, 2)) } }
        SdkRuntime.onScreenCapturePage = PageSelectedHandler(view, this)
        // Hooks that touch views post to the view's queue so they run on the main thread, since
        // the JavaScript bridge calls in on its own thread.
        SdkRuntime.onPageRendered = { page, visible -> view.post(DelayedRunnable(this, page, visible)) }
        SdkRuntime.onPrepareSecondary = SecondaryPresentationRunner(requireActivity(), this)
        SdkRuntime.roomEntryGuard = { phase, entryId, ready -> view.post(ViewCreatedTask(this, ready, phase, entryId)) }
        SdkRuntime.onPanelOpenChanged = { open -> view.post { setPanelOpen(open) } }
        SdkRuntime.onFeedVisibleChanged = { visible -> view.post { setFeedVisible(visible) } }
        SdkRuntime.onHorizontalGestureLock = { locked -> view.post { root?.sdkOwnsHorizontalGesture = locked } }
        SdkRuntime.onHostTabSwitch = HostTabSwipeDispatcher(this)
        SdkRuntime.onOpenPage = { page -> openPage(page) }
        SdkRuntime.system.imagePicker = { done -> view.post { startImagePick(done) } }
        SdkRuntime.gift.containerRef = WeakReference(view.findViewById<ViewGroup>(R.id.live_gift_overlay))
    }

    /**
     * Clears every hook bindRuntime set plus onFeedRefresh and roomCoordinator, which
     * attachFeedController sets; activityRef is kept until onDestroy.
     */
    private fun unbindRuntime() {
        SdkRuntime.eventSink = null
        SdkRuntime.generation.get().let { generation -> SdkRuntime.sessionState.getManager(generation)?.let { SdkRuntime.setHandlers(generation, it, null) } }
        SdkRuntime.backHandler = null
        SdkRuntime.onCloseRequested = null
        SdkRuntime.onScreenCapturePage = null
        SdkRuntime.onPageRendered = null
        SdkRuntime.onPrepareSecondary = null
        SdkRuntime.roomEntryGuard = null
        SdkRuntime.onPanelOpenChanged = null
        SdkRuntime.onFeedVisibleChanged = null
        SdkRuntime.onHorizontalGestureLock = null
        SdkRuntime.onHostTabSwitch = null
        SdkRuntime.onFeedRefresh = null
        SdkRuntime.onOpenPage = null
        SdkRuntime.roomCoordinator = null
        SdkRuntime.system.imagePicker = null
        SdkRuntime.gift.containerRef = null
    }

    /** The native feed sits under the home page only; the recharge page has none. */
    private fun maybeAttachNativeFeed() {
        val pagerView = pager ?: return
        // Pages other than HOME, or a container without the slot, hide the pager and create no
        // player or feed.
        if (entryPage != LivePage.HOME || !ownsRuntime) {
            pagerView.visibility = View.GONE
            return
        }
        val feedPlayer = LivePlayerController()
        val feedController = LiveFeedController(pagerView, feedPlayer)
        player = feedPlayer
        feed = feedController
        root?.pagerView = pagerView
        // The post defers wiring; attachFeedController then checks that this controller is still
        // the fragment's feed before using it.
        pagerView.post(FragmentTaskRunnable(this, feedController, 1))
    }

    private fun loadEntry() {
        // Prefix increment gives this load its own number; after a second call the counter is 2
        // and any result tagged 1 is ignored.
        val generation = ++loadGeneration
        val appContext = requireContext().applicationContext
        scope.launch(Dispatchers.IO) {
            runCatching { loadEntryFromManifest(appContext, this@LiveContainerFragment, generation) }
                .onFailure {
                    LiveLog.error(TAG, "web package entry unavailable", it)
                    // The failure flag is written on the main thread, where the other readers and
                    // writers of it run.
                    withContext(Dispatchers.Main) { pageLoadFailed = true }
                }
        }
    }

    internal fun applyResolvedEntry(generation: Int, versionInfo: VersionInfo, url: String) {
        // Dropped when a newer loadEntry has started or the view is already gone.
        if (generation != loadGeneration || !viewsReady) return
        bridge.versionInfo = versionInfo
        // Theme and nav are added in lower case, e.g. nav=header_entries; only an embedded
        // container adds embed, from embedMode.getH5Value().
        val withParams = Uri.parse(url).buildUpon().apply {
            theme?.let { appendQueryParameter("theme", it.name.lowercase()) }
            appendQueryParameter("nav", navigationMode.name.lowercase())
            if (!fullscreen) appendQueryParameter("embed", embedMode.getH5Value())
        }.build().toString()
        entryUrl = withParams
        // The initial page route is appended only for this load, so entryUrl keeps the base that
        // openPage builds on.
        webView.loadUrl(entryPage.appendToEntry(withParams))
        // Failures here are swallowed and do not affect the page load.
        scope.launch(Dispatchers.IO) { runCatching { enterLiveModule(versionInfo) } }
    }

    internal fun usesHostTabSwipeCallback(): Boolean =
        !fullscreen && LiveHostGestureOwnership.sdkHandlesHostTabSwipe(false, embedMode, entryPage)

    internal fun currentPageLevel(): LivePageLevel =
        LivePageLevelResolver.resolve(entryPage, currentPage, embedded = false, overlay = secondaryPresented)

    /** Back goes to the page first; at its root the activity closes, an embed hands back to the host. */
    fun dispatchBack(): Boolean {
        // False hands back to the caller: before the views exist, or when an embed sits on a
        // primary page with no web history left.
        if (!viewsReady) return false
        // Full screen always claims the press; what happens next depends on the page's answer to
        // the back script.
        if (fullscreen) {
            webView.evaluateJavascript(BACK_SCRIPT, backCallback(1))
            return true
        }
        if (currentPageLevel() == LivePageLevel.PRIMARY && !webView.canGoBack()) return false
        webView.evaluateJavascript(BACK_SCRIPT, backCallback(0))
        return true
    }

    @Suppress("UNCHECKED_CAST")
    private fun backCallback(kind: Int) = FragmentValueCallback(this, kind) as ValueCallback<String>

    /** [animate] is the caller's wish; the page switch is a class swap, with no transition to skip. */
    internal fun openFeedPage(animate: Boolean = true) {
        if (!viewsReady) return
        roomVisible = false
        webView.evaluateJavascript("document.documentElement.classList.remove('spa-room-mode');document.documentElement.classList.add('spa-feed-mode');", null)
        updateTouchRouting()
    }

    /** live_setScreenCapturePage: FLAG_SECURE and the room flag follow the page. */
    internal fun updateScreenCaptureState(page: String, roomVisible: Boolean) {
        this.roomVisible = roomVisible
        // The container activity applies protection itself; any other host window gets FLAG_SECURE
        // added or cleared here, and with no activity nothing changes.
        val protect = ScreenCaptureProtection.shouldProtect(page, roomVisible)
        when (val activity = activity) {
            is LiveContainerActivity -> activity.setScreenCaptureProtected(protect)
            null -> Unit
            else -> if (protect) activity.window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
                else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)
        }
        onRouteChanged(page)
    }

    /** live_prepareSecondary: the embed gets the host out of the way before the page shows a secondary route. */
    internal fun prepareSecondaryPresentation(page: String, ready: (Boolean) -> Unit) {
        // Full screen needs no host change, and a secondary that is already shown or entering is
        // answered true at once.
        if (fullscreen || secondaryPresented || secondaryTransitionInFlight) {
            ready(true)
            return
        }
        secondaryTransitionInFlight = true
        secondaryPage = page
        // Records the history index, URL and page before the route changes, so back can return to
        // exactly this point.
        secondaryReturnPoint = webView.copyBackForwardList().let { HostSecondaryReturnPoint(it.currentIndex, it.currentItem?.url.orEmpty(), currentPage) }
        val accepted = dispatchHostSecondaryRoute(
            { report -> report(isResumed && hostVisible) },
            {
                SdkRuntime.containerCallback?.willEnterSecondary()
                presentSecondary(page)
            },
            { secondaryTransitionInFlight = false },
        )
        ready(accepted)
    }

    private fun presentSecondary(page: String) {
        val host = coverHost ?: return
        // Only FULL_SCREEN moves the web view into a dialog; other presentations leave it in place
        // and just wait for the paint report.
        if (secondaryPresentation.resolve(false) == LiveSecondaryPresentation.FULL_SCREEN) {
            // The web view moves into a full-screen window behind a snapshot cover.
            val dialog = Dialog(requireActivity(), android.R.style.Theme_Black_NoTitleBar_Fullscreen)
            val transition = RoomDialogTransition(host, rehostedView = webView)
            secondaryDialog = dialog
            secondaryTransition = transition
            transition.present {
                // A view can have one parent only, so it must leave webHost before the dialog can
                // take it.
                webHost?.removeView(webView)
                dialog.setContentView(webView)
                dialog.setCancelable(false)
                // Back is consumed on both down and up so the dialog never handles it itself,
                // while dispatchBack runs once, on up.
                dialog.setOnKeyListener { _, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) dispatchBack()
                    keyCode == KeyEvent.KEYCODE_BACK
                }
                dialog.show()
            }
        }
        // Carries the current loadGeneration and page, so onSecondaryPaintTimeout ignores it after
        // a reload or for another secondary page.
        view?.postDelayed(CallbackDispatchTask(loadGeneration, this, page), SECONDARY_PAINT_TIMEOUT_MS)
    }

    private fun finishSecondaryEnter() {
        // Runs once per entry: whichever of the page's paint report or the timeout comes first
        // finishes it, and the other returns here.
        if (!secondaryTransitionInFlight) return
        secondaryTransitionInFlight = false
        secondaryPresented = true
        SdkRuntime.containerCallback?.didEnterSecondary()
        reportPageLevel()
    }

    private fun exitSecondary() {
        if (!secondaryPresented && !secondaryTransitionInFlight) return
        // Will-exit is sent before the state is cleared and did-exit after, so the host sees the
        // whole teardown between them.
        SdkRuntime.containerCallback?.let(WillExitSecondary)
        secondaryPresented = false
        secondaryTransitionInFlight = false
        secondaryPage = null
        secondaryReturnPoint = null
        val dialog = secondaryDialog
        val transition = secondaryTransition
        secondaryDialog = null
        secondaryTransition = null
        // Only the full-screen presentation has a dialog to undo; the web view goes back at index
        // 0 of webHost, beneath its other children, and a posted task lays it out again.
        if (dialog != null && transition != null) {
            transition.restore(webView, {
                (webView.parent as? ViewGroup)?.removeView(webView)
                webHost?.addView(webView, 0)
                dialog.dismiss()
                webView.post(LiveContainerRunnable(this, 0))
            }, { transition.dispose() })
        }
        SdkRuntime.containerCallback?.let(DidExitSecondary)
        reportPageLevel()
    }

    private fun onRouteChanged(pageOrUrl: String?) {
        // A full URL is mapped to its page name; a bare name is trimmed, e.g. " room " becomes
        // "room", and null or blank input leaves currentPage unchanged.
        val page = if (pageOrUrl?.contains("://") == true) LiveWebRoutePage.INSTANCE.fromUrl(pageOrUrl) else pageOrUrl?.trim()?.ifEmpty { null }
        currentPage = page ?: return
        // Reaching a primary page while a secondary is shown ends the secondary; the level is
        // resolved without the overlay flag so the overlay itself does not count.
        if (secondaryPresented && LivePageLevelResolver.resolve(entryPage, currentPage, embedded = false) == LivePageLevel.PRIMARY) exitSecondary()
        reportPageLevel()
        updateTouchRouting()
    }

    private fun reportPageLevel() {
        val level = currentPageLevel()
        // Repeats of the same level are not sent to the host.
        if (level == reportedLevel) return
        reportedLevel = level
        SdkRuntime.containerCallback?.onPageLevelChanged(level)
    }

    private fun setPanelOpen(open: Boolean) {
        h5PanelBlocksPager = open
        if (viewsReady) webView.panelBlocksPassThrough = open
        updateTouchRouting()
    }

    private fun setFeedVisible(visible: Boolean) {
        feedSurfaceVisible = visible
        // Without a feed the pager stays INVISIBLE even when visibility is requested.
        pager?.visibility = if (visible && feed != null) View.VISIBLE else View.INVISIBLE
        if (visible) feed?.onFeedTabResumed()
        updateTouchRouting()
    }

    /** Feed mode lets touches below the page header reach the pager; room mode keeps the chrome's own touches. */
    private fun updateTouchRouting() {
        if (!viewsReady) return
        // Touches reach the pager only on a primary feed page with the feed shown and no room
        // open; the page panel can still block them.
        val feedMode = feed != null && feedSurfaceVisible && !roomVisible && currentPageLevel() == LivePageLevel.PRIMARY
        webView.passThroughTouches = feedMode && !h5PanelBlocksPager
        // 88 dp at density 3.0 gives 264 px of header that keeps its own touches.
        webView.passThroughTopInsetPx = (FEED_HEADER_DP * resources.displayMetrics.density).toInt()
        webView.roomChromePassThrough = roomVisible && feed != null
        root?.interceptVerticalForPager = feed != null && feedSurfaceVisible && currentPageLevel() == LivePageLevel.PRIMARY
        root?.panelBlocksPager = h5PanelBlocksPager || imeBlocksPager
    }

    /** LiveSDK.openRecharge hands its page to the live container (SdkRuntime.onOpenPage): the route opens here. */
    private fun openPage(page: String): Boolean {
        // Names match LivePage by upper-casing, e.g. "recharge" becomes RECHARGE; an unknown name
        // or no loaded entry yet gives false.
        val target = runCatching { LivePage.valueOf(page.uppercase()) }.getOrNull() ?: return false
        val url = entryUrl ?: return false
        if (!isAdded || !viewsReady) return false
        webView.post { webView.loadUrl(target.appendToEntry(url)) }
        return true
    }

    private fun startImagePick(done: (String?, String?) -> Unit) {
        // A detached fragment cannot launch a picker, so the caller gets the error at once.
        if (!isAdded) {
            done(null, "container_detached")
            return
        }
        pendingImagePick = done
        // From API 33 image reads need READ_MEDIA_IMAGES; older versions use
        // READ_EXTERNAL_STORAGE.
        val permission = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        if (ContextCompat.checkSelfPermission(requireContext(), permission) == PackageManager.PERMISSION_GRANTED) {
            pickImage.launch("image/*")
        } else {
            requestMediaPermission.launch(permission)
        }
    }

    private fun deliverImage(path: String?, error: String?) {
        // The callback is taken and cleared before it is called, so each pick is answered once
        // even if results arrive twice.
        val done = pendingImagePick ?: return
        pendingImagePick = null
        done(path, error)
    }

    override fun onResume() {
        super.onResume()
        hostVisible = true
        // Gifts queued while the container was in the background play now.
        if (ownsRuntime) {
            SdkRuntime.gift.foreground = true
            SdkRuntime.gift.drainQueue()
        }
    }

    override fun onPause() {
        hostVisible = false
        // Gifts arriving while paused are left for onResume to drain.
        if (ownsRuntime) SdkRuntime.gift.foreground = false
        super.onPause()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        hostVisible = !hidden
    }

    override fun onDestroyView() {
        // Cleared first so posted tasks and async results arriving during or after teardown return
        // early.
        viewsReady = false
        roomEntryPresentation.dispose()
        secondaryTransition?.dispose()
        secondaryDialog?.dismiss()
        coordinator?.detach()
        feed?.detach()
        coordinator = null
        feed = null
        player = null
        if (ownsRuntime) unbindRuntime()
        webView.removeJavascriptInterface(LiveBridge.JS_INTERFACE_NAME)
        (webView.parent as? ViewGroup)?.removeView(webView)
        webView.destroy()
        root = null
        webHost = null
        coverHost = null
        pager = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the scope stops pending login, entry load and image copy work.
        scope.cancel()
        if (!ownsRuntime) return
        // The activity container resets the runtime when it goes; either way the slot is freed.
        if (resetOnExit && activity?.isChangingConfigurations != true) LiveSDK.close()
        SdkRuntime.releaseContainer(this)
        SdkRuntime.activityRef = null
    }

    /** The room-entry cover: shown on prepare, removed once the entered room has painted. */
    internal class RoomEntryPresentation(private val fragment: LiveContainerFragment) {
        class Entry(val id: String, val transition: RoomDialogTransition)

        var current: Entry? = null
            private set

        /**
         * A new prepare replaces any earlier cover and disposes it; without a cover host it
         * reports false.
         */
        fun prepare(id: String): Boolean {
            val host = fragment.coverHost ?: return false
            current?.transition?.dispose()
            current = Entry(id, RoomDialogTransition(host))
            return true
        }

        fun finish(id: String): Boolean {
            // Only the entry with the same id is revealed; a stale id leaves the current cover in
            // place.
            val entry = current?.takeIf { it.id == id } ?: return false
            current = null
            entry.transition.reveal(fragment.webView)
            return true
        }

        fun cancel(id: String): Boolean {
            val entry = current?.takeIf { it.id == id } ?: return false
            current = null
            entry.transition.dispose()
            return true
        }

        fun dispose() {
            current?.transition?.dispose()
            current = null
        }
    }

    companion object {
        private const val TAG = "LiveContainerFragment"
        private const val ARG_THEME = "theme"
        private const val ARG_FULLSCREEN = "fullscreen"
        private const val ARG_RESET_ON_EXIT = "reset_on_exit"
        private const val ARG_PAGE = "page"
        private const val ARG_NAVIGATION_MODE = "navigation_mode"
        private const val ARG_EMBED_MODE = "embed_mode"
        private const val ARG_SECONDARY = "secondary_presentation"
        private const val FEED_HEADER_DP = 88
        private const val SECONDARY_PAINT_TIMEOUT_MS = 1_000L
        /**
         * Evaluates to true only when the page's onNativeBack returns a truthy value; a missing
         * bridge or a thrown error gives false, and evaluateJavascript delivers the result as the
         * text "true" or "false".
         */
        private const val BACK_SCRIPT =
            "(function(){try{return !!(window.LiveBridge && window.LiveBridge.onNativeBack && window.LiveBridge.onNativeBack());}catch(e){return false;}})()"

        /** Full-screen container of [LiveContainerActivity]. */
        @JvmStatic
        fun newInstance(
            theme: LiveTheme?,
            resetOnExit: Boolean,
            initialPage: LivePage,
            navigationMode: LiveNavigationMode,
        ): LiveContainerFragment = LiveContainerFragment().apply {
            arguments = Bundle().apply {
                theme?.let { putString(ARG_THEME, it.name) }
                // Full screen is forced here, and embed mode and secondary presentation keep their
                // defaults.
                putBoolean(ARG_FULLSCREEN, true)
                putBoolean(ARG_RESET_ON_EXIT, resetOnExit)
                putString(ARG_PAGE, initialPage.name)
                putString(ARG_NAVIGATION_MODE, navigationMode.name)
            }
        }

        /** Embedded container of [LiveSDK.createFragment]. */
        @JvmStatic
        fun newInstance(
            theme: LiveTheme,
            fullscreen: Boolean,
            page: LivePage,
            embedMode: LiveEmbedMode,
            androidSecondaryPresentation: LiveSecondaryPresentation,
        ): LiveContainerFragment = LiveContainerFragment().apply {
            // No navigation mode is stored, so HEADER_ENTRIES applies, and reset on exit stays
            // false.
            arguments = Bundle().apply {
                putString(ARG_THEME, theme.name)
                putBoolean(ARG_FULLSCREEN, fullscreen)
                putString(ARG_PAGE, page.name)
                putString(ARG_EMBED_MODE, embedMode.name)
                putString(ARG_SECONDARY, androidSecondaryPresentation.name)
            }
        }

        /** Wires the feed and its coordinator once the pager is laid out (FragmentTaskRunnable kind 1). */
        @JvmStatic
        fun attachFeedController(fragment: LiveContainerFragment, feed: LiveFeedController) {
            // A stale post after the view or feed was replaced does nothing; a missing player also
            // stops the wiring.
            if (!fragment.viewsReady || fragment.feed !== feed) return
            val coord = LiveRoomCoordinator(feed, fragment.player ?: return)
            fragment.coordinator = coord
            feed.setModeProvider(ModeOrNullSource(coord))
            feed.setOnRoomsLoaded(RoomsLoadedHandler(feed, fragment))
            feed.setOnRoomsAppended(RoomsAppendedHandler(feed, fragment))
            feed.setOnSnapInRoomMode(PagerSettledHandler(coord))
            coord.onKeepCovers = KeepCoversVisibleSetter(feed)
            coord.onOpenRoomPage = { _, _ -> SpaRoomModeToggle(fragment).invoke(true) }
            coord.onReturnToFeedPage = OpenFeedPage(fragment)
            // reportedMode lives in this closure, so the host hears onModeChanged only when the
            // mode differs from the last one sent, starting from the mode at wiring time.
            var reportedMode = coord.mode
            coord.onSnapshot = { snapshot ->
                if (snapshot.mode != reportedMode) {
                    reportedMode = snapshot.mode
                    SdkRuntime.containerCallback?.onModeChanged(snapshot.mode.name)
                }
            }
            SdkRuntime.roomCoordinator = coord
            SdkRuntime.onFeedRefresh = RecommendRetryAction(fragment, feed)
            // attach and loadInitial come after every handler is set, so the first load's
            // callbacks find them.
            feed.attach()
            feed.loadInitial()
            fragment.updateTouchRouting()
        }

        /** live_pageRendered (DelayedRunnable kind 1). */
        @JvmStatic
        fun dispatchPageRendered(fragment: LiveContainerFragment, page: String, roomVisible: Boolean) {
            if (!fragment.isAdded || !fragment.viewsReady) return
            fragment.pageLoadFailed = false
            fragment.roomVisible = roomVisible
            SpaRoomModeToggle(fragment).invoke(roomVisible)
            fragment.onRouteChanged(page)
            if (fragment.secondaryTransitionInFlight && page == fragment.secondaryPage) fragment.finishSecondaryEnter()
            // The cached rooms-loaded event is sent again to a freshly rendered home page.
            if (page == "home") fragment.latestRecommendLoadEvent?.let { (event, data) -> fragment.bridge.emitEvent(event, data) }
        }

        /** Room-entry guard (ViewCreatedTask mode 0): phase prepare / painted / cancel / submit. */
        @JvmStatic
        fun dispatchRoomEntryPhase(fragment: LiveContainerFragment?, callback: Function1<*, *>, phase: String?, entryId: String) {
            @Suppress("UNCHECKED_CAST")
            val ready = callback as (Boolean) -> Unit
            if (fragment == null || !fragment.isAdded || !fragment.viewsReady) {
                ready(false)
                return
            }
            val presentation = fragment.roomEntryPresentation
            // "cancel" always answers true, whether or not the id matched; "submit" is true only
            // while this id's cover is current; any other phase gives false.
            ready(
                when (phase) {
                    "prepare" -> presentation.prepare(entryId)
                    "painted" -> presentation.finish(entryId)
                    "cancel" -> presentation.cancel(entryId) || true
                    "submit" -> presentation.current?.id == entryId
                    else -> false
                },
            )
        }

        /** The secondary page did not report its paint in time: treat it as shown. */
        @JvmStatic
        fun onSecondaryPaintTimeout(generation: Int, fragment: LiveContainerFragment?, page: String?) {
            if (fragment == null || generation != fragment.loadGeneration || page != fragment.secondaryPage) return
            fragment.finishSecondaryEnter()
        }

        @JvmStatic
        fun onImagePicked(fragment: LiveContainerFragment, uri: Uri?) {
            // A null uri means nothing was picked: the callback gets neither a path nor an error.
            if (uri == null) {
                fragment.deliverImage(null, null)
                return
            }
            val context = fragment.context?.applicationContext ?: return fragment.deliverImage(null, "container_detached")
            fragment.scope.launch {
                val path = withContext(Dispatchers.IO) {
                    runCatching {
                        // Each pick is copied into a new cache file named live_pick_<current
                        // millis>.img, so the page gets a plain file path.
                        val file = File(context.cacheDir, "live_pick_${System.currentTimeMillis()}.img")
                        // Any failure to open or copy, including a null stream, becomes null and
                        // is reported as "read_failed".
                        context.contentResolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
                        file.absolutePath
                    }.getOrNull()
                }
                fragment.deliverImage(path, if (path == null) "read_failed" else null)
            }
        }

        @JvmStatic
        fun onMediaPermissionResult(fragment: LiveContainerFragment, granted: Boolean) {
            if (granted) fragment.pickImage.launch("image/*") else fragment.deliverImage(null, "permission_denied")
        }

        /** The keyboard blocks the pager; the bottom inset is padded when the SDK owns it. */
        @JvmStatic
        fun onKeyboardInsetsApplied(fragment: LiveContainerFragment, view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
            val ime = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom
            // Any keyboard height above zero blocks the pager.
            fragment.imeBlocksPager = ime > 0
            val sdkOwns = LiveBottomInsetOwnership.sdkOwns(false, fragment.navigationMode, fragment.embedMode, fragment.currentPageLevel())
            // Example: keyboard 800 px and bars 120 px pad 800 either way; with no keyboard the
            // bottom padding is 120 when the SDK owns the inset, else 0.
            view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, if (sdkOwns) maxOf(ime, bars) else ime)
            fragment.updateTouchRouting()
            // The insets are returned unchanged, so child views still receive them.
            return insets
        }

        /** closeLive / app_close: the activity finishes; an embed asks its host to close. */
        @JvmStatic
        fun onPerformClose(fragment: LiveContainerFragment, activity: FragmentActivity) {
            if (fragment.fullscreen) activity.finish() else SdkRuntime.containerCallback?.onRequestClose()
        }

        @JvmStatic
        fun onBackResultReceived(fragment: LiveContainerFragment, result: String?) {
            // Any answer but "true" means the page did not handle back, so native handling follows
            // on the view's queue.
            if (result != "true") fragment.view?.post(LiveContainerRunnable(fragment, 1))
        }

        @JvmStatic
        fun onStandaloneBackResult(fragment: LiveContainerFragment, result: String?) {
            if (result == "true" || !fragment.viewsReady) return
            if (fragment.webView.canGoBack()) fragment.webView.goBack()
            else fragment.view?.post(LiveContainerRunnable(fragment, 2))
        }

        /** The web view is back in the container window: lay it out and draw again. */
        @JvmStatic
        fun onRecoverSurfaceAfterWindowMove(fragment: LiveContainerFragment) {
            if (!fragment.viewsReady) return
            fragment.webView.requestLayout()
            fragment.webView.invalidate()
        }

        /** The page did not take the back press: return from a secondary route, else step back in history. */
        @JvmStatic
        fun onBackDispatched(fragment: LiveContainerFragment) {
            if (!fragment.viewsReady) return
            val history = fragment.webView.copyBackForwardList()
            // backOffset gets the current index and the URL now at the recorded index; a negative
            // result jumps straight back to the point saved before the secondary route.
            val offset = fragment.secondaryReturnPoint?.let { it.backOffset(history.currentIndex, history.getItemAtIndex(it.historyIndex)?.url) }
            when {
                offset != null && offset < 0 -> fragment.webView.goBackOrForward(offset)
                fragment.webView.canGoBack() -> fragment.webView.goBack()
                // With no web history left and a secondary shown, the secondary is closed instead.
                fragment.secondaryPresented -> fragment.exitSecondary()
            }
        }

        @JvmStatic
        fun onStandaloneBackClose(fragment: LiveContainerFragment) {
            // When the fragment has no activity there is nothing to close.
            fragment.activity?.let { onPerformClose(fragment, it) }
        }
    }
}

/** The entry is known: load it if this load is still the fragment's latest. */
internal fun loadResolvedEntry(fragment: LiveContainerFragment, loadGeneration: Int, versionInfo: VersionInfo, entryUrl: String) =
    fragment.applyResolvedEntry(loadGeneration, versionInfo, entryUrl)
