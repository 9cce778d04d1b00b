/*
 * Plays gift animations one at a time inside a container view and preloads their sources in the
 * background. Play requests wait in pendingQueue. playNext takes the head and picks the MP4 (VAP)
 * player or the SVGA player from the source's extension. It then starts that player from a bundled
 * asset, or loads the file through the shared cache first. An epoch counter, raised by
 * stopAndClear, marks older requests as stale so late callbacks and downloads are dropped.
 * Preloads come from three URL queues and run on ioScope, at most two at a time, handing back to
 * the main dispatcher when each ends.
 */
package app.gift

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import app.live.resources.LiveResourceManager
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.tencent.qgame.animplayer.AnimView
import com.tencent.qgame.animplayer.util.ScaleType
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import util.FlagSets
import java.lang.ref.WeakReference
import java.util.ArrayDeque

class GiftManager(context: Context) {
    val appContext = context.applicationContext
    val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Main.immediate runs launched code at once when already on the main thread; the SupervisorJob
     * keeps one failed child from cancelling the others.
     */
    val mainScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Preload downloads live here, so cancelChildren on mainScope in stopAndClear does not cancel
     * them.
     */
    val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    val svgaParser = SVGAParser(appContext)
    /**
     * Held weakly so the manager does not keep a removed container alive; playNext drops a request
     * once the container is gone.
     */
    var containerRef: WeakReference<ViewGroup>? = null
    var svgaView: SVGAImageView? = null
    var vapView: AnimView? = null
    val cache = LiveResourceManager(appContext, 1)
    val pendingQueue = ArrayDeque<PlayItem>()
    /**
     * Set just before a player starts and cleared by stopRequest, retryOrAbandon and stopAndClear;
     * while it is set, playNext returns at once.
     */
    var playing = false
    var currentRequest: PlayItem? = null
    var playJob: Job? = null
    /**
     * Generation counter; any PlayItem whose epoch differs from it is stale and is skipped or
     * ignored.
     */
    var epoch = 0
    val backgroundQueue = ArrayDeque<String>()
    val visibleQueue = ArrayDeque<String>()
    val eventQueue = ArrayDeque<String>()
    /**
     * URLs being preloaded right now; a failed add marks a duplicate, which drainQueue skips.
     */
    val inFlightKeys = LinkedHashSet<String>()
    var activeLoads = 0
    var foreground = false

    fun applyLayout(view: View, group: ViewGroup, fullScreen: Boolean) {
        val frameLp: FrameLayout.LayoutParams
        if (fullScreen) {
            frameLp = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER)
        } else {
            // Falls back to screen size while the container has no laid-out width or height (0).
            val w = group.width.takeIf { it > 0 } ?: appContext.resources.displayMetrics.widthPixels
            val h = group.height.takeIf { it > 0 } ?: appContext.resources.displayMetrics.heightPixels
            // A 1080x1920 container gives 972x1248; coerceAtLeast(1) keeps very small sizes from
            // rounding to 0.
            frameLp = FrameLayout.LayoutParams((w * 0.9f).toInt().coerceAtLeast(1), (h * 0.65f).toInt().coerceAtLeast(1), Gravity.CENTER)
        }
        view.layoutParams = frameLp
    }

    fun ensureVapView(group: ViewGroup): AnimView {
        val existing = vapView
        // The view is reused only while attached to this container; otherwise the old one is
        // stopped, detached and replaced.
        if (existing != null && existing.parent == group) return existing
        if (existing != null) { existing.stopPlay(); (existing.parent as? ViewGroup)?.removeView(existing) }
        val anim = AnimView(group.context)
        anim.visibility = View.GONE
        anim.setScaleType(ScaleType.FIT_CENTER)
        // Default of one loop; playNext sets the request's own count before each start.
        anim.setLoop(1)
        anim.setMute(false)
        anim.enableVersion1(true)
        anim.setVideoMode(1)
        // Added hidden at full size; applyLayout replaces these params for each request.
        group.addView(anim, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        vapView = anim
        return anim
    }

    fun ensureSvgaView(group: ViewGroup): SVGAImageView {
        val existing = svgaView
        if (existing != null && existing.parent == group) return existing
        if (existing != null) (existing.parent as? ViewGroup)?.removeView(existing)
        val view = SVGAImageView(group.context)
        view.loops = 1
        view.clearsAfterStop = true
        view.scaleType = ImageView.ScaleType.FIT_CENTER
        view.visibility = View.GONE
        group.addView(view, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        svgaView = view
        return view
    }

    fun stopRequest(request: PlayItem) {
        // Ignores a stale or no longer current request, so a late callback cannot stop newer
        // playback.
        if (request.epoch != epoch || currentRequest !== request) return
        currentRequest = null; playing = false; playJob = null
        svgaView?.stopAnimation(true); svgaView?.clear(); svgaView?.visibility = View.GONE
        vapView?.stopPlay(); vapView?.visibility = View.GONE
        playNext()
    }

    fun playNext() {
        // Only one animation plays at a time; every stop path resets playing and calls playNext
        // again.
        if (playing) return
        val request = pendingQueue.pollFirst() ?: return
        // Stale items left from before a stopAndClear are skipped recursively until a current item
        // is found or the queue is empty.
        if (request.epoch != epoch) { playNext(); return }
        val container = containerRef?.get()
        val source = request.source
        // Without a container the request is dropped, not requeued, and playing stays false.
        if (container == null) { Log.w("GiftManager", "play skipped — no container source=$source"); currentRequest = null; return }
        currentRequest = request
        // Query and fragment are cut before the check, so "a/b.MP4?x=1" becomes "a/b.mp4" and is
        // treated as VAP.
        val ext = source.substringBefore('?').substringBefore('#').lowercase()
        val isVap = ext.endsWith(".mp4")
        val loops = request.loops
        val fullScreen = request.fullScreen

        if (isVap) {
            // The other player is hidden so only one is visible.
            svgaView?.stopAnimation(true); svgaView?.clear(); svgaView?.visibility = View.GONE
            val anim = ensureVapView(container)
            anim.setAnimListener(PlaybackCallback(this, request, anim, 1))
            applyLayout(anim, container, fullScreen)
            anim.setScaleType(if (fullScreen) ScaleType.CENTER_CROP else ScaleType.FIT_CENTER)
            // Set before start so any nested playNext call returns early; failure paths undo it
            // through stopRequest.
            playing = true
            anim.setLoop(loops)
            anim.visibility = View.VISIBLE
            // A non-null asset name means the animation is bundled in the app's assets and needs
            // no download.
            val assetName = FlagSets.assetName(source)
            if (assetName != null) {
                if (request.epoch != epoch) { playing = false; anim.visibility = View.GONE }
                else try { anim.startPlay(appContext.assets, assetName); Log.i("GiftManager", "playing vap asset=$assetName loops=$loops") }
                catch (t: Throwable) { Log.e("GiftManager", "vap asset play failed source=$source", t); stopRequest(request) }
            } else {
                // Only one play download runs at a time; any earlier job is cancelled.
                playJob?.cancel()
                playJob = mainScope.launch {
                    // The download may outlive the request; only play if nothing replaced it meanwhile.
                    try { val file = cache.loadOrDownload(source)
                        // Plays only if this view is still the VAP view, a container still exists
                        // and the request is still current; otherwise the request is stopped.
                        if (vapView == anim && containerRef?.get() != null && request.epoch == epoch && currentRequest === request) { anim.startPlay(file); Log.i("GiftManager", "playing vap file=${file.absolutePath} source=$source loops=$loops") }
                        else stopRequest(request)
                    } catch (_: CancellationException) { } catch (t: Throwable) { Log.e("GiftManager", "vap download/play failed source=$source", t); stopRequest(request) }
                }
            }
        } else {
            vapView?.stopPlay(); vapView?.visibility = View.GONE
            val view = ensureSvgaView(container)
            view.callback = PlaybackCallback(this, request, view, 0)
            applyLayout(view, container, fullScreen)
            view.scaleType = if (fullScreen) ImageView.ScaleType.CENTER_CROP else ImageView.ScaleType.FIT_CENTER
            playing = true
            view.loops = loops
            view.visibility = View.VISIBLE
            // Epoch captured now so asynchronous parse results can be checked against it later.
            val epochSnap = request.epoch
            val assetName = FlagSets.assetName(source)
            // One listener serves both the asset decode and the download path.
            val listener = SvgaLoadListener(this, view, epochSnap, request, source)
            if (assetName != null) {
                try { svgaParser.decodeFromAssets(assetName, listener) }
                catch (t: Throwable) { Log.e("GiftManager", "svga asset play failed source=$source", t); stopRequest(request) }
            } else {
                playJob?.cancel()
                // Download and decode run in SvgaPlayCoroutine inside playJob, so stopAndClear can
                // cancel them.
                playJob = mainScope.launch { SvgaPlayCoroutine(this@GiftManager, source, view, epochSnap, request, listener).run() }
            }
        }
    }

    fun drainQueue() {
        // No more than two preloads run at once.
        while (activeLoads < 2) {
            // Event preloads first, visible ones only in foreground, background ones only while nothing else loads.
            val pair = eventQueue.pollFirst()?.let { it to PlayTrigger.EVENT }
                ?: (if (foreground) visibleQueue.pollFirst()?.let { it to PlayTrigger.VISIBLE } else null)
                ?: if (activeLoads < 1) backgroundQueue.pollFirst()?.let { it to PlayTrigger.BACKGROUND } else null
            // All queues allowed under the current load count are empty.
            if (pair == null) break
            val (url, priority) = pair
            // Cached or already loading URLs are dropped without raising the count, and the loop
            // moves to the next URL.
            if (cache.isCached(url) || !inFlightKeys.add(url)) continue
            // Counted before launch so the loop condition sees the new load right away.
            activeLoads++
            ioScope.launch {
                // Errors are only logged; after success or failure the finally block switches to
                // the main dispatcher for finishPreload.
                try { cache.loadOrDownload(url); Log.i("GiftManager", "gift preloaded priority=$priority url=$url") }
                catch (t: Throwable) { Log.w("GiftManager", "gift preload failed url=$url: ${t.message}") }
                finally { withContext(Dispatchers.Main.immediate) { finishPreload(this@GiftManager, url) } }
            }
        }
    }

    fun stopAndClear() {
        // Raising epoch first makes every pending callback and queued request stale;
        // cancelChildren also stops every job in mainScope, SVGA downloads included.
        epoch++; playJob?.cancel(); playJob = null; mainScope.coroutineContext.cancelChildren(); pendingQueue.clear()
        playing = false; currentRequest = null
        svgaView?.stopAnimation(true); svgaView?.clear(); svgaView?.visibility = View.GONE
        vapView?.stopPlay(); vapView?.visibility = View.GONE
        Log.i("GiftManager", "playback stopped — queue cleared epoch=$epoch")
    }

    companion object {
        /**
         * Handles a failed playback of the current request: it clears both players and evicts the
         * cached file, and may requeue the source once before moving on.
         */
        fun retryOrAbandon(manager: GiftManager, request: PlayItem, reason: String) {
            // Same staleness guard as stopRequest; a stale or replaced request does nothing.
            if (!(request.epoch != manager.epoch || manager.currentRequest !== request)) {
                manager.currentRequest = null; manager.playing = false; manager.playJob = null
                manager.svgaView?.stopAnimation(true); manager.svgaView?.clear(); manager.svgaView?.visibility = View.GONE
                manager.vapView?.stopPlay(); manager.vapView?.visibility = View.GONE
                val url = request.source
                // A retry is queued only when eviction returns true.
                val evicted = manager.cache.evictCachedFile(url)
                if (evicted) {
                    // A first failure (count 0) queues one retry with count 1; if that retry fails
                    // too, the request is abandoned.
                    if (request.cacheRetryCount < 1) {
                        val retry = PlayItem(url, request.loops, request.fullScreen, request.epoch, request.cacheRetryCount + 1)
                        // addFirst makes the retry play before other waiting items, and it keeps
                        // the original epoch.
                        manager.pendingQueue.addFirst(retry)
                        Log.w("GiftManager", "gift cache invalidated — retrying reason=$reason attempt=${retry.cacheRetryCount} source=$url")
                    } else {
                        Log.e("GiftManager", "gift playback abandoned reason=$reason invalidated=true attempt=${request.cacheRetryCount} source=$url")
                    }
                } else {
                    Log.e("GiftManager", "gift playback abandoned reason=$reason invalidated=false attempt=${request.cacheRetryCount} source=$url")
                }
                // Plays the queued retry, or else the next waiting item.
                manager.playNext()
            }
        }
    }
}
