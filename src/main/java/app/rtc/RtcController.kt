/*
 * Owns the RTC engine, the default channel's join and render state, and the app-facing callbacks,
 * while Ex channels go through exChannels. scheduleJoin bumps joinGeneration and runs
 * StartAudienceLambda on main; joinChannel then records the room, resets stream flags and calls
 * the engine. flushPendingJoin runs a parked request only if its generation is still the newest.
 * refreshRemoteVideo binds the view at once or after its next pre-draw, and a default-path bind
 * starts surface polling. stop tears down rendering, promotion and pending work and leaves every
 * channel, but keeps the engine.
 */
package app.rtc

import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import util.SdkHelpers
import android.util.Log
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import app.debug.DebugFlags
import io.agora.rtc2.ChannelMediaOptions
import io.agora.rtc2.Constants
import io.agora.rtc2.RtcConnection
import io.agora.rtc2.RtcEngine
import io.agora.rtc2.RtcEngineConfig
import io.agora.rtc2.RtcEngineEx
import io.agora.rtc2.video.VideoCanvas
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.Ref

/**
 * The RTC engine and its default (primary) channel, joined as audience; Ex (preload) channels are
 * kept by [exChannels]. State is touched on the main thread; joinGeneration tags every join so a
 * stale join, callback or frame is dropped.
 */
class RtcController(val context: Context) {
    /**
     * Every posted task in this class and its helpers runs on the main looper.
     */
    val mainHandler = Handler(Looper.getMainLooper())
    val lock = Any()

    /** Engine reuse across rooms: a stop keeps the engine unless forced. */
    var enabled = false
    /**
     * The default sink writes to logcat only while the debug flag is on; assigning logSink
     * redirects all log() output.
     */
    var logSink: (String) -> Unit = { if (DebugFlags.enabled) Log.i("LiveSDK.RTC", it) }

    var engine: RtcEngineEx? = null
    var connection: RtcConnection? = null
    /**
     * exChannels shares the main handler, and its log lines go through log().
     */
    val exChannels = RtcRoomController(mainHandler, { tag, msg -> TaggedBinaryAction(this, 0).invoke(tag, msg) }, { log(it) })

    // Join generations
    val joinGeneration = AtomicInteger(0)
    /**
     * joinedGeneration and awaitingDefaultJoinGeneration are copied into each RtcCallbackSession
     * by snapshotState.
     */
    var joinedGeneration = 0
    var awaitingDefaultJoinGeneration = 0
    var promoteGeneration = 0
    /**
     * A join parked until the old channel has left; flushPendingJoin drops it once joinGeneration
     * has moved on.
     */
    var pendingJoin: JoinRequest? = null
    var pendingSwitch: Any? = null
    var pendingRelease: Runnable? = null

    // Room, channel and users
    var currentRoomId: String? = null
    /**
     * stop calls leaveChannel whenever this is non-null, even if the engine was never ready.
     */
    var currentChannel: String? = null
    var currentHostUid = 0
    var uid = 0
    var ownerUid = 0
    var remoteUid = 0
    var defaultUid = 0
    var appAccessMutedRoom: String? = null
    /**
     * The app-access and ticket gates mute a room only while its id equals currentRoomId (see
     * applyAudioMute).
     */
    var ticketMutedRoom: String? = null

    // Flags
    var engineReady = false
    var switchInProgress = false
    var retryPending = false
    var joinPending = false
    var leavingChannel = false
    var exLeaveAllPending = false
    var hostActive = false
    var remoteReady = false
    /**
     * Together with engineReady, this flag makes isStreamReady true.
     */
    var firstFrameSeen = false
    var streamLost = false
    var canvasDirty = false
    var canvasBound = false
    /**
     * While set, applyAudioMute leaves default-channel audio alone, so the muting done by
     * silenceDefaultKeep holds.
     */
    var silenced = false
    var remoteVideoBound = false
    var resetting = false
    var awaitingFirstFrame = false
    var firstFrameDecoded = false
    var primaryFrameReady = false
    var surfaceReady = false
    var feedPreviewPaused = false
    var hostInBackground = false
    var h5Muted = false
    var inFeedMode = false

    // Views
    var remoteView: TextureView? = null
        /**
         * Writes go through setRemoteView, so canvasDirty tracks every change of view.
         */
        private set
    var rootView: ViewGroup? = null
    var containerView: ViewGroup? = null
    var feedTexture: TextureView? = null
    var sharedTexture: TextureView? = null
    var canvasTexture: TextureView? = null
    var frameWatcher: Runnable? = null
    private var preDrawView: View? = null
    private var preDrawListener: ViewTreeObserver.OnPreDrawListener? = null

    val bindState = BindState()
    val maskState = MaskState()
    val canvasTracker = CanvasTracker()

    // Callbacks
    var onJoinFailed: ((String) -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onHostStreamActive: ((Int, String) -> Unit)? = null
    var onFirstFrame: ((Int, String) -> Unit)? = null
    var onVideoMaskChanged: ((String, Boolean) -> Unit)? = null
    var onRemoteFeedReady: ((Int) -> Unit)? = null

    /**
     * bound and target are set by bindRemoteVideo; pending is set while a pre-draw bind is
     * waiting.
     */
    class BindState {
        var target: Any? = null
        var bound = false
        var pending = false
    }

    /**
     * Either mask hides the video, but only when roomId is null or matches currentRoomId.
     */
    class MaskState {
        var roomId: String? = null
        var primaryMasked = false
        var secondaryMasked = false
    }

    /**
     * The surface the default channel renders to, re-made when any key changes. Its timestamp is the
     * first one seen, the baseline a later frame's timestamp is compared with.
     */
    class CanvasTracker {
        var current: CanvasTarget? = null

        /**
         * The current target is reused only if every key matches and it either already has a
         * timestamp or none is offered. Example: a target with a null timestamp, offered ts=1000,
         * is replaced so the baseline gets its timestamp. A target that already has one keeps it
         * whatever ts comes.
         */
        fun track(gen: Int, roomId: String, uid: Int, view: TextureView, st: android.graphics.SurfaceTexture?, ts: Long?): CanvasTarget {
            val c = current
            if (c != null && c.generation == gen && c.roomId == roomId && c.uid == uid && c.canvas === view &&
                c.surfaceTexture === st && (c.timestamp != null || ts == null)
            ) {
                return c
            }
            return CanvasTarget(gen, roomId, uid, view, st, ts).also { current = it }
        }
    }

    fun log(msg: String) = logSink(msg)

    fun post(block: () -> Any?) {
        mainHandler.post { block() }
    }

    /** Runs at once on the main thread, else posts there. */
    fun runOnMain(block: () -> Any?) {
        // This runs inline on the main thread; from any other thread it is posted and returns at
        // once.
        if (Looper.myLooper() == Looper.getMainLooper()) block() else mainHandler.post { block() }
    }

    fun setRemoteView(view: TextureView?) {
        // The comparison is by identity, so setting the same view again does not mark the canvas
        // dirty.
        if (remoteView !== view) canvasDirty = true
        remoteView = view
    }

    // ---- Default channel: join ----

    fun nextJoinGen(): Int = joinGeneration.incrementAndGet()

    /** Joins (or switches to) a room's channel as audience; the newest call wins. */
    fun scheduleJoin(uid: Int, hostUid: Int, roomId: String, channel: String, token: String, appId: String) {
        // The generation is taken before posting, so a later scheduleJoin or cancelJoin moves
        // joinGeneration past gen before this join runs.
        val gen = nextJoinGen()
        currentHostUid = hostUid
        runOnMain(StartAudienceLambda(gen, this, appId, channel, token, roomId, uid, Constants.CLIENT_ROLE_AUDIENCE))
    }

    /** Renews the token in place when already joined to this room's channel; otherwise joins anew. */
    fun joinOrUpgrade(uid: Int, hostUid: Int, roomId: String, channel: String, token: String, appId: String): Boolean {
        val e = engine
        // Renews in place only when the engine is ready on the default path (no Ex connection) and
        // both room and channel match. Any non-zero renew code falls through to a full join.
        if (e != null && engineReady && connection == null && currentRoomId == roomId && currentChannel == channel) {
            val code = e.renewToken(token)
            log("RTC_RENEW_TOKEN room=$roomId code=$code")
            if (code == 0) return true
        }
        scheduleJoin(uid, hostUid, roomId, channel, token, appId)
        return false
    }

    fun cancelJoin() {
        // Bumping the generation makes any parked request with an older generation fail
        // flushPendingJoin's check.
        nextJoinGen()
        pendingJoin = null
    }

    fun joinChannel(request: JoinRequest) {
        val e = engine ?: return
        pendingJoin = null
        leavingChannel = false
        joinPending = false
        // Callback sessions snapshot this value, which ties them to the join being started.
        awaitingDefaultJoinGeneration = request.generation
        currentRoomId = request.roomId
        currentChannel = request.channel
        uid = request.uid
        hostActive = false
        remoteReady = false
        firstFrameSeen = false
        streamLost = false
        // The shared texture is preferred, then the feed texture; the result may be null.
        setRemoteView(sharedTexture ?: feedTexture)
        val options = ChannelMediaOptions().apply {
            clientRoleType = request.role
            autoSubscribeAudio = true
            autoSubscribeVideo = true
        }
        val code = e.joinChannel(request.token, request.channel, request.uid, options)
        log("RTC_JOIN_START room=${request.roomId} ch=${request.channel} gen=${request.generation} code=$code")
        // A failed join is only reported; the room fields set above stay as they are.
        if (code < 0) onJoinFailed?.invoke("joinChannel failed $code")
    }

    /** Joins the request left waiting for the old channel's leave, if it is still current. */
    fun flushPendingJoin() {
        val request = pendingJoin ?: return
        // Example: a request parked at generation 4, followed by two more scheduleJoin calls, sees
        // joinGeneration 6 and is dropped.
        if (request.generation != joinGeneration.get()) {
            pendingJoin = null
            return
        }
        joinChannel(request)
    }

    fun resetPendingJoin() {
        pendingJoin = null
        leavingChannel = false
        awaitingDefaultJoinGeneration = 0
    }

    fun resetJoinState() {
        switchInProgress = false
        retryPending = false
        awaitingFirstFrame = false
        firstFrameDecoded = false
        primaryFrameReady = false
        remoteVideoBound = false
    }

    fun clearPending() {
        pendingJoin = null
        pendingSwitch = null
        retryPending = false
    }

    fun cancelPendingRelease() {
        // removeCallbacks only removes the release if it is still queued; one that has already run
        // is unaffected.
        pendingRelease?.let { mainHandler.removeCallbacks(it) }
        pendingRelease = null
    }

    fun resetPromotion() {
        promoteGeneration++
        exChannels.pendingPromotion = null
    }

    fun cancelFrameWatch() {
        frameWatcher?.let { mainHandler.removeCallbacks(it) }
        frameWatcher = null
    }

    /** Wraps an engine callback so it runs on main only if its session is still the current one. */
    fun postFrameEvent(session: RtcCallbackSession, event: String, uid: Int, requireQuiescent: Boolean, action: () -> Unit) {
        // The session check happens when the posted task runs on main, not when the engine calls
        // back.
        mainHandler.post(CallbackGuardTask(this, requireQuiescent, session, uid, event, action))
    }

    fun handleStreamLost(reason: String) {
        // The ready flags are cleared so isStreamReady stays false until the next first frame.
        streamLost = true
        hostActive = false
        remoteReady = false
        firstFrameSeen = false
        cancelPendingRelease()
        log("RTC_STREAM_LOST room=${currentRoomId.orEmpty()} reason=$reason")
    }

    /**
     * A uid is reusable if it is valid and either no host uid is known (zero or less) or it equals
     * the host uid.
     */
    fun isReusable(uid: Int): Boolean = SdkHelpers.isValidUid(uid) && (currentHostUid <= 0 || uid == currentHostUid)

    // ---- Default channel: render ----

    fun setupRemoteVideo(view: TextureView, uid: Int) {
        // RENDER_MODE_HIDDEN fills the view, cropping whatever does not fit.
        engine?.setupRemoteVideo(VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, uid))
    }

    fun setupRemoteVideoEx(view: TextureView, uid: Int) {
        val c = connection ?: return
        engine?.setupRemoteVideoEx(VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, uid), c)
    }

    fun bindRemoteVideo(view: TextureView, uid: Int) {
        // With an Ex connection the canvas is set on that connection, otherwise on the default
        // channel.
        if (connection != null) setupRemoteVideoEx(view, uid) else setupRemoteVideo(view, uid)
        canvasTexture = view
        remoteVideoBound = true
        canvasBound = true
        canvasDirty = false
        // surfaceReady records whether the surface existed at bind time.
        surfaceReady = view.isAvailable
        bindState.target = view
        bindState.bound = true
        bindState.pending = false
        log("RTC_CANVAS_BIND path=${if (connection != null) "ex" else "default"} room=${currentRoomId.orEmpty()} uid=$uid view=${System.identityHashCode(view)}")
        val roomId = currentRoomId
        // Only the default path starts frame polling, and only while a room is set.
        if (connection == null && roomId != null) watchSurfaceFrame(view, uid, roomId)
    }

    /** Polls the bound surface until it shows a drawn frame (SurfaceFrameTask). */
    private fun watchSurfaceFrame(view: TextureView, uid: Int, roomId: String) {
        cancelFrameWatch()
        // The timestamp is passed as null, so the tracker keeps the existing target when the
        // generation, room, uid, view and surface all match.
        val target = canvasTracker.track(joinGeneration.get(), roomId, uid, view, view.surfaceTexture, null)
        val watcher = SurfaceFrameTask(this, view, uid, roomId, target)
        frameWatcher = watcher
        // The first poll comes after 16 ms.
        mainHandler.postDelayed(watcher, 16L)
    }

    /** Binds the remote user to the remote view now if it is laid out, else on its next pre-draw. */
    fun refreshRemoteVideo(uid: Int) {
        val view = remoteView ?: return
        if (!SdkHelpers.isValidUid(uid)) return
        // Binding needs a laid-out view (non-zero size) and an existing surface.
        if (view.width > 0 && view.height > 0 && view.isAvailable) {
            bindRemoteVideo(view, uid)
            return
        }
        attachPreDraw(view, uid)
        // A surface not made yet binds when it becomes available.
        if (!view.isAvailable) view.surfaceTextureListener = TextureBindListener(this, uid, view)
    }

    fun attachPreDraw(view: TextureView, uid: Int) {
        // At most one pre-draw listener is kept; the previous one is removed first.
        detachPreDraw()
        val listener = ViewTreeObserver.OnPreDrawListener {
            // The listener does not bind by itself. Each pre-draw posts a CallbackDispatchTask and
            // lets drawing go on, until detachPreDraw removes it.
            mainHandler.post(CallbackDispatchTask(uid, 1, this, view))
            true
        }
        view.viewTreeObserver.addOnPreDrawListener(listener)
        preDrawView = view
        preDrawListener = listener
        bindState.pending = true
    }

    fun detachPreDraw() {
        val listener = preDrawListener ?: return
        // The listener is removed from the same view it was added to.
        preDrawView?.viewTreeObserver?.removeOnPreDrawListener(listener)
        preDrawView = null
        preDrawListener = null
    }

    fun clearRemoteCanvas() {
        val e = engine
        // The canvas is only unbound in the engine on the default path with a valid remoteUid, and
        // an engine error is swallowed. The local fields are cleared in every case.
        if (e != null && SdkHelpers.isValidUid(remoteUid) && connection == null) {
            runCatching { e.setupRemoteVideo(VideoCanvas(null, Constants.RENDER_MODE_HIDDEN, remoteUid)) }
        }
        canvasTexture = null
        canvasBound = false
        // Dropping the tracked target means the next bind starts a fresh timestamp baseline.
        canvasTracker.current = null
    }

    fun teardownRender() {
        cancelFrameWatch()
        detachPreDraw()
        clearRemoteCanvas()
    }

    fun releaseSurface() {
        surfaceReady = false
        canvasTexture = null
    }

    /** Keeps the default channel joined but silent (video and audio of uid muted) while Ex feeds play. */
    fun silenceDefaultKeep(uid: Int, reason: String) {
        val e = engine ?: return
        if (SdkHelpers.isValidUid(uid)) {
            runCatching { e.muteRemoteVideoStream(uid, true) }
            runCatching { e.muteRemoteAudioStream(uid, true) }
        }
        // All remote audio is muted as well, not just uid's; silenced then keeps applyAudioMute
        // from unmuting the default channel.
        runCatching { e.muteAllRemoteAudioStreams(true) }
        silenced = true
        defaultUid = uid
        log("RTC_SILENCE_DEFAULT uid=$uid reason=$reason")
    }

    // ---- Masks and mutes ----

    fun isVideoMasked(): Boolean =
        (maskState.roomId == null || maskState.roomId == currentRoomId) && (maskState.primaryMasked || maskState.secondaryMasked)

    /** Dims the remote view while masked (RenderEffect on API 31+, the blur image below). */
    fun applyVideoMask() {
        val masked = isVideoMasked()
        val view = remoteView ?: return
        // On API 31 and above the effect goes on the view itself; below that it only applies when
        // the container is a FrameLayout.
        if (Build.VERSION.SDK_INT >= 31) {
            view.setRenderEffect(if (masked) dimRenderEffect else null)
        } else {
            (containerView as? FrameLayout)?.foreground = if (masked) blurMask() else null
        }
    }

    private fun blurMask(): Drawable? {
        val id = com.zb.live.rtc.R.drawable.live_ticket_blur_mask
        // A resource id of 0 yields no drawable, so the mask is simply absent.
        return if (id == 0) null else ContextCompat.getDrawable(context, id)
    }

    fun setVideoMasked(source: VideoMaskSource, masked: Boolean, roomId: String) =
        VideoViewLambda(this, source, masked, roomId).invoke()

    /** App-access audio gate for a room. */
    fun runFeedUpdate(roomId: String, blocked: Boolean) = runOnMain(AudioMuteLambda(roomId, this, blocked, 0))

    /**
     * AudioMuteLambda kind 1 runs on the calling thread, unlike runFeedUpdate's kind 0.
     */
    fun muteAllRemoteAudio(muted: Boolean, roomId: String) = AudioMuteLambda(roomId, this, muted, 1).invoke()

    fun applyH5Mute(mute: Boolean) = FlagLambda(this, mute, 2).invoke()

    fun setInFeed(inFeed: Boolean) {
        inFeedMode = inFeed
    }

    // ---- Ex feeds ----

    fun isStreamReady(): Boolean = engineReady && firstFrameSeen

    fun isCurrentRoom(roomId: String): Boolean = currentRoomId == roomId && isStreamReady()

    fun isConnectedTo(roomId: String): Boolean = currentRoomId == roomId && connection != null

    fun hasExConnection(roomId: String): Boolean = exChannels.isRoomJoined(roomId)

    fun isFeedActive(roomId: String): Boolean = exChannels.rooms.containsKey(roomId)

    /**
     * Pending means the room is tracked but not yet renderable.
     */
    fun isFeedPending(roomId: String): Boolean = isFeedActive(roomId) && !exChannels.isRoomRenderable(roomId)

    fun isFeedOnTexture(roomId: String, texture: TextureView): Boolean {
        val room = exChannels.rooms[roomId] ?: return false
        // True only after the room's first frame and while its view is this exact texture.
        return room.firstFrame && exChannels.getRoomView(room) === texture
    }

    fun pickOtherRoom(): String? = exChannels.rooms.keys.firstOrNull { it != currentRoomId }

    fun activeStreamId(): String? = exChannels.activeRoomId

    fun bindTextureAsync(roomId: String, view: TextureView, attachPrimary: Boolean) =
        runOnMain(VideoViewLambda(this, roomId, view, attachPrimary))

    /** Makes a joined Ex feed the primary room (on the main thread); true when it was switched. */
    fun promoteFeed(roomId: String): Boolean {
        // Without an engine or a joined Ex room, nothing is switched and false is returned.
        val e = engine ?: return false
        if (!exChannels.isRoomJoined(roomId)) return false
        val flag = Ref.BooleanRef()
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the task runs now, so its flag decides the result and whether
            // activeRoomId changes.
            app.call.session.RoomPromoteTask(this, roomId, flag, e).invoke()
        } else {
            mainHandler.post { app.call.session.RoomPromoteTask(this, roomId, flag, e).invoke() }
        }
        if (flag.element) exChannels.activeRoomId = roomId
        return flag.element
    }

    // ---- Stop ----

    /** Leaves the room: newer joins only; the stop itself runs on main. */
    fun leave() {
        // The generation is bumped on the calling thread, so a join already posted is stale before
        // stop runs.
        cancelJoin()
        runOnMain { stop() }
    }

    /** Leaves the default and Ex channels and clears the room state; the engine stays. */
    fun stop() {
        cancelPendingRelease()
        teardownRender()
        resetPromotion()
        resetJoinState()
        clearPending()
        val e = engine
        if (e != null) {
            // Ex rooms are left first. The default channel is then left only if a join may be live
            // (ready, leaving, or a channel is recorded), and an engine error is ignored.
            exChannels.leaveAllRooms(e)
            if (engineReady || leavingChannel || currentChannel != null) runCatching { e.leaveChannel() }
        }
        // The room state is cleared even when no engine exists.
        connection = null
        engineReady = false
        hostActive = false
        remoteReady = false
        firstFrameSeen = false
        silenced = false
        awaitingDefaultJoinGeneration = 0
        currentRoomId = null
        currentChannel = null
        remoteUid = 0
        sharedTexture = null
        setRemoteView(null)
        log("RTC_STOP")
    }

    /**
     * This stays true after a stop only if currentRoomId was set again; streamLost alone turns it
     * false.
     */
    val remoteFeedActive: Boolean get() = currentRoomId != null && !streamLost

    fun markRemoteFeed(uid: Int, pending: Boolean) {
        remoteUid = uid
        val view = remoteView
        // With pending set, the bind waits for the view's next pre-draw.
        if (pending && view != null) attachPreDraw(view, uid)
    }

    fun canNotifyFeed(): Boolean = engineReady && !streamLost

    fun showCover() {
        primaryFrameReady = false
    }

    companion object {
        /**
         * The snapshot holds the values at call time; later joins do not change it.
         */
        fun snapshotState(rc: RtcController): RtcCallbackSession = RtcCallbackSession(
            rc.joinGeneration.get(),
            rc.currentRoomId,
            rc.currentChannel,
            rc.currentHostUid,
            rc.joinedGeneration,
            rc.awaitingDefaultJoinGeneration,
        )

        /** Creates the engine with the default channel's event handler, once per appId. */
        fun ensureEngine(rc: RtcController, appId: String) {
            // The engine is created once per controller; the appId of later calls is ignored while
            // it exists.
            if (rc.engine != null) return
            val config = RtcEngineConfig().apply {
                mContext = rc.context.applicationContext
                mAppId = appId
                mEventHandler = RtcEventHandler(rc)
            }
            // The engine is created as the Ex variant so that both default and Ex channels run on
            // one instance.
            val created = RtcEngine.create(config) as RtcEngineEx
            rc.engine = created
            // exChannels shares the same engine instance.
            rc.exChannels.engine = created
            rc.log("RTC_ENGINE_CREATED")
        }

        /** Remote audio is muted while any gate holds: app access, ticket, paused preview, host in background, H5. */
        fun applyAudioMute(rc: RtcController, reason: String) {
            val room = rc.currentRoomId
            // Example: if the current room is "r1" and ticketMutedRoom is "r1", audio is muted
            // whatever the other flags say. With ticketMutedRoom "r2" and no other gate, audio is
            // unmuted.
            val muted = (room != null && (rc.appAccessMutedRoom == room || rc.ticketMutedRoom == room)) ||
                rc.feedPreviewPaused || rc.hostInBackground || rc.h5Muted
            // Ex feeds get the opposite of the muted flag for their audio after video.
            rc.exChannels.audioAfterVideoEnabled = !muted
            val e = rc.engine
            val c = rc.connection
            if (e != null) {
                // With an Ex connection it is muted on that connection; on the default path it is
                // only changed while not silenced.
                if (c != null) {
                    runCatching { e.muteAllRemoteAudioStreamsEx(muted, c) }
                } else if (!rc.silenced) {
                    runCatching { e.muteAllRemoteAudioStreams(muted) }
                }
            }
            rc.log("RTC_AUDIO_MUTE muted=${if (muted) 1 else 0} reason=$reason room=${room.orEmpty()}")
        }

        /** The primary shows video: the promoted Ex feed or the default channel had its first frame. */
        fun promoteToPrimary(uid: Int, rc: RtcController) {
            // Moving promoteGeneration leaves behind the generation any earlier PromoteProbe was
            // scheduled with.
            rc.promoteGeneration++
            rc.remoteUid = uid
            markFirstFrame(rc, uid, "ex_promote")
        }

        fun onFirstFrame(uid: Int, rc: RtcController) {
            rc.remoteUid = uid
            rc.firstFrameDecoded = true
            // The view, if any, is bound before the stream is marked ready and the callbacks fire.
            rc.remoteView?.let { rc.bindRemoteVideo(it, uid) }
            markFirstFrame(rc, uid, "first_frame")
        }

        private fun markFirstFrame(rc: RtcController, uid: Int, via: String) {
            // A pending release is cancelled, since the stream is live again.
            rc.cancelPendingRelease()
            rc.hostActive = true
            rc.remoteReady = true
            rc.firstFrameSeen = true
            rc.primaryFrameReady = true
            // streamLost is cleared, so remoteFeedActive and canNotifyFeed can turn true again.
            rc.streamLost = false
            rc.awaitingFirstFrame = false
            rc.log("RTC_FIRST_FRAME room=${rc.currentRoomId.orEmpty()} uid=$uid via=$via")
            // Both callbacks get the uid and the path tag ("ex_promote" or "first_frame").
            rc.onHostStreamActive?.invoke(uid, via)
            rc.onFirstFrame?.invoke(uid, via)
        }

        /** Unmutes the remote video/audio gates after a join or promotion and reapplies the audio mute. */
        fun applyRemoteGate(rc: RtcController, reason: String) {
            val e = rc.engine
            val uid = rc.remoteUid
            // Video is unmuted only on the default path with a valid remote uid; audio follows
            // applyAudioMute's gates.
            if (e != null && rc.connection == null && SdkHelpers.isValidUid(uid)) {
                runCatching { e.muteRemoteVideoStream(uid, false) }
            }
            applyAudioMute(rc, reason)
        }

        /** Re-checks a promoted Ex feed every 120 ms until its frame is shown (PromoteProbe). */
        fun scheduleFeedRetry(rc: RtcController, roomId: String, uid: Int) {
            // Pre-increment makes gen the new promoteGeneration, so a later promotion or
            // resetPromotion leaves this probe behind.
            val gen = ++rc.promoteGeneration
            rc.exChannels.pendingPromotion = roomId
            rc.mainHandler.postDelayed(PromoteProbe(gen, rc, roomId, Ref.IntRef(), uid), 120L)
        }
    }
}
