/*
 * Process-wide singleton that holds the SDK's services, host callbacks and coroutine scopes, and
 * coordinates the chat (IM) account connection and room joins through one shared SessionState.
 * Account connection runs from connectExistingAccount through connectIm and fetchAccountAndConnect
 * to connectCredentialsFinal, which posts the connect to the manager's chatRoom controller. Room
 * joins start when createRoomTicket records an intent, then go through retryRoomJoin and
 * joinRoomSuspend, with joinRoomCoroutine as the background fallback. Each asynchronous step
 * reserves a token under synchronized(sessionState), builds a lazy job, attaches it, cancels the
 * job it replaces and only then starts it. Work captured under an older generation, or for a
 * manager or request no longer recorded, is dropped.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import app.bridge.RoomCredentialRequest.Companion.withIm
import app.api.ReadinessState
import app.api.ValidationGate
import app.call.session.ConnectionParams
import app.call.session.ConnectionState
import app.call.session.AccountStatus
import app.call.session.ConnectionTask
import app.call.session.ImManager
import app.call.session.RoomActionLambda
import app.call.session.RoomIdLambda
import app.call.session.RoomStateLambda
import app.domain.DomainRouter
import app.gift.GiftManager
import app.gift.GiftTask
import app.live.resources.HttpClientHolder
import app.logging.LiveLog
import app.metrics.MetricsTracker
import app.packages.PackageRepository
import app.rtc.RtcController
import app.rtc.FlagLambda
import app.system.SystemService
import app.state.CounterBox
import com.zb.live.sdk.LiveConfig
import com.zb.live.sdk.LiveContainerCallback
import com.zb.live.sdk.LiveContainerFragment
import com.zb.live.sdk.LiveTheme
import com.zb.live.sdk.container.LiveRoomCoordinator
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import live.auth.AuthManager
import live.auth.TokenStore
import java.lang.ref.WeakReference
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong

object SdkRuntime {
    /**
     * Read by connectExistingAccount, refreshConnection, retryRoomJoin and onSessionAttached; its
     * generation must equal the global generation before any of them acts on it.
     */
    @Volatile var activeSession: RuntimeSession? = null
    var runtimeConfig: RuntimeConfig? = null
    val sentinel: Any? = null
    var initJob: Job? = null
    lateinit var tokenStore: TokenStore
    lateinit var domainRouter: DomainRouter
    /** The router when one was installed, else null; setting it installs the router. */
    var domainRouterOrNull: DomainRouter?
        get() = if (::domainRouter.isInitialized) domainRouter else null
        set(value) {
            if (value != null) domainRouter = value
        }
    lateinit var auth: AuthManager
    lateinit var packages: PackageRepository
    lateinit var rtc: RtcController
    lateinit var gift: GiftManager
    lateinit var system: SystemService
    lateinit var metrics: MetricsTracker
    @Volatile var appContext: Context? = null
    @Volatile var liveConfig: LiveConfig? = null
    @Volatile var liveTheme: LiveTheme? = null
    /**
     * The activity and the container fragment are held weakly, so the runtime does not keep them
     * reachable after the host drops them.
     */
    var activityRef: WeakReference<Activity>? = null
    var containerRef: WeakReference<LiveContainerFragment>? = null
    @Volatile var eventSink: BridgeBinding? = null
    @Volatile var roomCoordinator: LiveRoomCoordinator? = null
    @Volatile var onFeedVisibleChanged: ((Boolean) -> Unit)? = null
    @Volatile var onPanelOpenChanged: ((Boolean) -> Unit)? = null
    @Volatile var onHorizontalGestureLock: ((Boolean) -> Unit)? = null
    @Volatile var onHostTabSwitch: ((String) -> Unit)? = null
    @Volatile var onFeedRefresh: (() -> Unit)? = null
    @Volatile var onScreenCapturePage: ((String, Boolean) -> Unit)? = null
    @Volatile var onPrepareSecondary: ((String, (Boolean) -> Unit) -> Unit)? = null
    @Volatile var roomEntryGuard: ((String, String, (Boolean) -> Unit) -> Unit)? = null
    @Volatile var onPageRendered: ((String, Boolean) -> Unit)? = null
    @Volatile var onOpenPage: ((String) -> Boolean)? = null
    @Volatile var containerCallback: LiveContainerCallback? = null
    @Volatile var onCloseRequested: (() -> Unit)? = null
    @Volatile var onLeaveRoom: (() -> Unit)? = null
    /** The active container's back handling; true when it consumed the back press. */
    @Volatile var backHandler: (() -> Boolean)? = null
    /** Default-network callback registered by LiveSDK.initialize, unregistered by the next one. */
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    val roomSeq = AtomicLong(0L)
    /**
     * The SupervisorJob stops one failed child from cancelling its siblings, and Main.immediate
     * runs work in place when the caller is already on the main thread.
     */
    val mainScope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    var rootJob: CompletableJob = SupervisorJob()
    /**
     * Built from the rootJob present at initialization; reassigning rootJob alone does not change
     * the job this scope uses.
     */
    var sessionScope: CoroutineScope = CoroutineScope(rootJob + Dispatchers.Main.immediate)
    /**
     * Serializes fetchAccountAndConnect and joinRoomSuspend, so an account fetch and a
     * room-credential pass never interleave. Mutex is not reentrant, so neither may call the other
     * while holding it.
     */
    val stateMutex = Mutex(false)
    /**
     * Wraps an AtomicLong that createRoomTicket advances by two and cancelRoomIntent by one; both
     * cast value back to AtomicLong.
     */
    val idAllocator = CounterBox(AtomicLong(0L))
    /**
     * Incremented for each account connect request, ticket and cancel; connectExistingAccount
     * passes its value on as the requestId tagged onto connect posts.
     */
    val concurrencyId = AtomicLong(0L)
    /**
     * Global runtime generation; sessions, tickets and callbacks capture it, and any work whose
     * captured value no longer matches is dropped.
     */
    val generation = AtomicLong(0L)
    /**
     * Shared state whose fields are read and written inside synchronized(sessionState) blocks, or
     * through its own accessor methods.
     */
    val sessionState: SessionState = SessionState().apply {
        generation = 0L
        // Long.MIN_VALUE lets the first ticket or cancel of a generation always pass the "newer
        // than pendingToken" check.
        pendingToken = Long.MIN_VALUE
    }
    /**
     * Checked by isCurrent and connectAccountCoroutine, and posted to each newly attached
     * manager's controller in onSessionAttached.
     */
    @Volatile var enabled = true
    /**
     * Starts ready; onDefaultNetworkChanged arms it with a fresh latch and awaitReadyCall waits on
     * that latch.
     */
    var validationGate = ValidationGate(true)
    var defaultNetwork = CounterBox(null)

    /**
     * Marks the network as unvalidated, closes the domain router, and for each API client bumps
     * its generation counter before cancelling queued and running OkHttp calls and evicting pooled
     * connections. The gate is replaced only when currently ready, so repeated changes keep the
     * same pending latch instead of orphaning its waiters. This method only arms the gate and
     * never opens it.
     */
    fun onDefaultNetworkChanged(reason: String) {
        val gate = validationGate
        synchronized(gate) {
            if (gate.state.ready) {
                gate.state = ReadinessState(false, CountDownLatch(1))
            }
        }
        domainRouter.close()
        val authManager = auth
        val primary = authManager.primaryApi
        primary.generation.incrementAndGet()
        val primaryHttp = primary.client
        primaryHttp.dispatcher.cancelAll()
        primaryHttp.connectionPool.evictAll()
        val secondary = authManager.secondaryApi
        secondary.generation.incrementAndGet()
        val secondaryHttp = secondary.client
        secondaryHttp.dispatcher.cancelAll()
        secondaryHttp.connectionPool.evictAll()
        // The cast throws ClassCastException if the holder has another type.
        val packageHttp = (packages.httpHolder as HttpClientHolder).client
        packageHttp.dispatcher.cancelAll()
        packageHttp.connectionPool.evictAll()
        LiveLog.info("SdkRuntime", "default network changed ($reason); stale HTTP connections cleared")
    }

    /**
     * Runs under stateMutex and checks the generation both before and after the suspending account
     * fetch, because the fetch can outlive a generation change. Outcomes: exists=null means the
     * fetch failed or went stale; false means no account; true with started=true only when the
     * credentials were saved and the generation still matches. For example, if the generation
     * moves during saveChatCredentials, the result is (true, false).
     */
    suspend fun fetchAccountAndConnect(
        session: RuntimeSession,
        initialIm: ImManager,
        requestId: Long
    ): ConnectExistingResult {
        return stateMutex.withLock {
            val expectedGeneration = session.generation
            if (expectedGeneration != generation.get()) {
                return@withLock toResult(null, false, initialIm)
            }
            val accountInfo = session.auth.fetchAccount()
            if (accountInfo == null) {
                toResult(null, false, initialIm)
            } else if (expectedGeneration != generation.get()) {
                toResult(null, false, initialIm)
            } else if (!accountInfo.exists) {
                LiveLog.info("SdkRuntime", "IM connect skipped — account does not exist")
                toResult(false, false, initialIm)
            } else {
                val connected = session.tokenStore.saveChatCredentials(
                    accountInfo.expiresAt,
                    accountInfo.appKey,
                    accountInfo.userId,
                    accountInfo.token
                )
                if (connected && expectedGeneration == generation.get()) {
                    connectCredentialsFinal(expectedGeneration, session.tokenStore, initialIm, requestId)
                    toResult(true, true, initialIm)
                } else {
                    toResult(true, false, initialIm)
                }
            }
        }
    }

    /**
     * Single-flight account fetch: callers of the same generation share one Deferred published in
     * sessionState.homeQuery. When no fetch is in flight, a new token is reserved and a lazy async
     * is attached. If attachment fails, the unstarted job is cancelled and the loop re-reads
     * state. The finally block releases the shared query only after it completes, so a caller
     * cancelled while awaiting leaves the fetch in place for the other joiners.
     */
    suspend fun connectIm(
        session: RuntimeSession,
        initialIm: ImManager,
        requestId: Long
    ): ConnectExistingResult {
        val currentGeneration = session.generation
        val fetch: Deferred<ConnectExistingResult>
        // Join an account fetch already in flight, or publish a new lazy one.
        while (true) {
            val state = sessionState
            val attempt = synchronized(state) {
                val stateGeneration = state.generation
                if (currentGeneration != stateGeneration) {
                    null
                } else {
                    val currentJoin = state.homeQuery
                    if (currentJoin != null) {
                        QueryReservation(stateGeneration, state.queryToken, currentJoin)
                    } else {
                        // No fetch is in flight, so a fresh queryToken is reserved; attachQuery
                        // checks it before the new job is published.
                        QueryReservation(stateGeneration, ++state.queryToken, currentJoin)
                    }
                }
            } ?: return toResult(null, false, initialIm)
            val existingJoin = attempt.existing
            if (existingJoin != null) {
                @Suppress("UNCHECKED_CAST")
                fetch = existingJoin as Deferred<ConnectExistingResult>
                break
            }
            // Created lazily so nothing runs unless attachQuery accepts this job; a rejected job
            // is cancelled before it ever starts.
            val join = session.scope.async(
                Dispatchers.IO,
                CoroutineStart.LAZY,
                { fetchAccountAndConnect(session, initialIm, requestId) }
            )
            if (state.attachQuery(attempt, join)) {
                join.start()
                fetch = join
                break
            }
            join.cancel()
        }
        try {
            return fetch.await()
        } finally {
            if (fetch.isCompleted) {
                sessionState.releaseQuery(currentGeneration, fetch)
            }
        }
    }

    /**
     * Restarts the token/event loop for the active session's current manager; it does nothing once
     * the account state is "terminal". The new job is attached first, the previous job is
     * cancelled after that, and the new one starts last, so a running loop is always the one
     * recorded in state.
     */
    fun refreshConnection() {
        val session = activeSession ?: return
        val currentGeneration = session.generation
        val state = sessionState
        val initialIm = state.getManager(currentGeneration) ?: return
        if (initialIm.state.account == "terminal") {
            return
        }
        // Must precede the reservation, which is granted only while accepted is true.
        state.setAccepted(currentGeneration, true)
        val reservation = synchronized(state) {
            val stateGeneration = state.generation
            if (currentGeneration == stateGeneration && state.manager === initialIm && state.accepted) {
                Reservation(stateGeneration, ++state.tokenJobToken, state.tokenJob)
            } else {
                null
            }
        } ?: return
        val task = session.scope.launch(
            Dispatchers.IO,
            CoroutineStart.LAZY,
            { EventDispatchLoop(currentGeneration, initialIm, session).execute() }
        )
        if (!state.attachTokenJob(reservation, task)) {
            task.cancel()
            return
        }
        reservation.previous?.cancel()
        task.start()
    }

    /**
     * Under stateMutex, leases the current intent and then tries to make the room credentials
     * ready. It tries a validator first, choosing the variant by whether the request carries a
     * token. If that fails, it fetches the account and applies it. It then checks room readiness.
     * Only when both succeed, and the request is still the recorded intent, does it post the
     * connect, release the intent and return true. Otherwise it returns false and leaves the
     * intent recorded.
     */
    suspend fun joinRoomSuspend(request: RoomCredentialRequest): Boolean {
        return stateMutex.withLock {
            val currentIntent = currentIntent(request) ?: return@withLock false
            val state = sessionState
            val ticketGeneration = request.ticket.runtimeGeneration
            // The reservation snapshots requestToken and roomToken. runIfCurrent is expected to
            // skip its action once either has moved.
            val reservation = synchronized(state) {
                val stateGeneration = state.generation
                if (ticketGeneration == stateGeneration && state.roomRequest === currentIntent) {
                    RequestLease(stateGeneration, state.requestToken, state.roomToken, currentIntent)
                } else {
                    null
                }
            } ?: return@withLock false
            if (!isCurrent(request)) {
                return@withLock false
            }
            // runIfRequestCurrent returns null when the lease is stale; the == true comparison
            // treats that the same as failure.
            var credentialsReady = if (!request.token.isBlank()) {
                state.runIfRequestCurrent(reservation, ConfigValidator(request, 1)) == true
            } else {
                state.runIfRequestCurrent(reservation, ConfigValidator(request, 2)) == true
            }
            if (!credentialsReady) {
                // The fetch suspends, so currency is checked again before its result is used.
                val accountInfo = request.session.auth.fetchAccount()
                if (!isCurrent(request)) {
                    return@withLock false
                }
                credentialsReady = accountInfo != null &&
                    accountInfo.exists &&
                    sessionState.runIfRequestCurrent(reservation, RoomActionLambda(9, request, accountInfo)) == true
            }
            val roomReady = sessionState.runIfRequestCurrent(reservation, ConfigValidator(request, 0)) == true
            if (credentialsReady && roomReady) {
                if (!isCurrent(request)) {
                    LiveLog.info("SdkRuntime", "IM room connect skipped — stale desiredRoom=" + request.desiredRoomId)
                } else {
                    val initialIm = request.im
                    if (initialIm != null && currentIntent(request) === currentIntent) {
                        val ticket = request.ticket
                        // The ticket's credentialVersion is the requestId here, so the posted
                        // connect is tagged with the ticket that produced it.
                        connectCredentialsFinal(ticket.runtimeGeneration, request.session.tokenStore, initialIm, ticket.credentialVersion)
                        sessionState.releaseRequest(request.ticket.runtimeGeneration, currentIntent)
                        return@withLock true
                    }
                }
            } else {
                LiveLog.warn(
                    "SdkRuntime",
                    "IM room credentials unavailable; recovery remains active",
                    null
                )
            }
            false
        }
    }

    /**
     * Forwards a manager event only if this binding is still the sink, the generation is current
     * and the manager is still registered; events from a replaced binding or manager are dropped.
     */
    fun dispatchEvent(
        binding: BridgeBinding,
        expectedGeneration: Long,
        initialIm: ImManager,
        eventName: String,
        data: Map<String, Any?>
    ) {
        if (eventSink === binding && expectedGeneration == generation.get() &&
            sessionState.getManager(expectedGeneration) === initialIm
        ) {
            binding.emitter(eventName, data)
        }
    }

    /**
     * Starts a background StatusPoller for the request's room intent. Bumping roomToken here
     * changes one of the values a RequestLease snapshots, so a joinRoomSuspend lease taken earlier
     * goes stale. The previous room job is cancelled only after the new one is attached.
     */
    fun joinRoomCoroutine(request: RoomCredentialRequest, immediate: Boolean) {
        if (!isCurrent(request)) return
        val currentIntent = currentIntent(request) ?: return
        val state = sessionState
        val currentGeneration = request.ticket.runtimeGeneration
        val reservation = synchronized(state) {
            val stateGeneration = state.generation
            if (currentGeneration == stateGeneration && state.roomRequest === currentIntent) {
                Reservation(stateGeneration, ++state.roomToken, state.roomJob)
            } else {
                null
            }
        } ?: return
        val task = request.session.scope.launch(
            Dispatchers.IO,
            CoroutineStart.LAZY,
            { StatusPoller(immediate, request).execute() }
        )
        if (!state.attachRoomJob(reservation, task)) {
            task.cancel()
            return
        }
        reservation.previous?.cancel()
        task.start()
    }

    /**
     * The reported state is the manager's state when this is called, not a snapshot from when the
     * work began.
     */
    fun toResult(exists: Boolean?, started: Boolean, initialIm: ImManager): ConnectExistingResult {
        return ConnectExistingResult(exists, started, initialIm.state)
    }

    /**
     * Each value is published under two keys, such as account and accountState, so consumers of
     * either name see the same value. runtimeGeneration is read at call time rather than from v.
     */
    fun toMap(v: ConnectionState): Map<String, Any?> {
        return mapOf(
            "account" to v.account,
            "accountState" to v.account,
            "room" to v.room,
            "roomState" to v.room,
            "userId" to v.userId,
            "desiredRoomId" to v.desiredRoomId,
            "desiredChannel" to v.desiredRoomId,
            "joinedRoomId" to v.joinedRoomId,
            "joinedChannel" to v.joinedRoomId,
            "errorCode" to v.errorCode,
            "errorKind" to v.errorKind,
            "recoverable" to v.recoverable,
            "runtimeGeneration" to generation.get(),
            "version" to 1
        )
    }

    /**
     * Entry point for connecting the existing account. With no session, or a stale generation, it
     * returns the placeholder status. With no manager yet, it records homePending so that
     * onSessionAttached resumes the connect later. After connectIm: exists=null keeps homePending
     * and starts the retry loop; false clears it; true keeps it only when the connect did not
     * start.
     */
    suspend fun connectExistingAccount(): ConnectExistingResult {
        val session = activeSession ?: return ConnectExistingResult(null, false, computeStatus())
        val currentGeneration = session.generation
        val requestId = concurrencyId.incrementAndGet()
        val state = sessionState
        val reservation = synchronized(state) {
            if (currentGeneration != state.generation) {
                Registration(false, null)
            } else {
                val stateInitialIm = state.manager
                if (stateInitialIm == null) {
                    // With no client yet, the request is recorded so a later attach can continue
                    // the connect. connectAccountCoroutine proceeds only while homePending is
                    // set.
                    state.homePending = true
                }
                Registration(true, stateInitialIm)
            }
        }
        if (!reservation.accepted) {
            return ConnectExistingResult(null, false, computeStatus())
        }
        val manager = reservation.manager
        if (manager == null) {
            publishPlaceholderState()
            return ConnectExistingResult(null, false, computeStatus())
        }
        val result = connectIm(session, manager, requestId)
        // connectIm suspends, so a generation change during it leaves homePending untouched and
        // returns the stale result as is.
        if (currentGeneration != generation.get()) {
            return result
        }
        when (result.exists) {
            null -> {
                sessionState.setHomePending(currentGeneration, true)
                connectAccountCoroutine(currentGeneration, session, manager, false)
            }

            false -> {
                sessionState.setHomePending(currentGeneration, false)
            }

            true -> {
                sessionState.setHomePending(currentGeneration, !result.started)
            }
        }
        return result
    }

    /**
     * Publishes the placeholder only while no manager is registered for the current generation, so
     * it never overwrites a real manager's state.
     */
    fun publishPlaceholderState() {
        if (sessionState.getManager(generation.get()) == null) {
            publish("im_state", toMap(computeStatus()))
        }
    }

    /**
     * True only when the ticket and session generations both match the global one, the request is
     * still the recorded intent, the runtime is enabled and the request's own isStillCurrent check
     * passes.
     */
    fun isCurrent(request: RoomCredentialRequest): Boolean {
        return request.ticket.runtimeGeneration == generation.get() &&
            request.session.generation == request.ticket.runtimeGeneration &&
            currentIntent(request) != null &&
            enabled &&
            request.isStillCurrent()
    }

    /**
     * A null binding clears all three handlers. Each assignment is followed by notifyChanged on
     * handlerSignal.
     */
    fun setHandlers(
        expectedGeneration: Long,
        initialIm: ImManager,
        binding: BridgeBinding?
    ) {
        initialIm.roomEventHandler = if (binding != null) ImSyncCallback(binding, expectedGeneration, initialIm, 0) else null
        initialIm.handlerSignal.notifyChanged()
        initialIm.privateMessageHandler = if (binding != null) ImSyncCallback(binding, expectedGeneration, initialIm, 1) else null
        initialIm.handlerSignal.notifyChanged()
        initialIm.stateHandler = if (binding != null) ImSyncCallback(binding, expectedGeneration, initialIm, 2) else null
        initialIm.handlerSignal.notifyChanged()
    }

    /**
     * If the chat room is already connected as the stored user, only the token is reposted, and
     * only when it is non-blank. Otherwise a full connect is posted when appKey, userId and token
     * are all non-blank, and the attempt is just logged when one is missing.
     */
    fun connectCredentials(expectedGeneration: Long, store: TokenStore, initialIm: ImManager) {
        if (expectedGeneration != generation.get()) return
        val imState = initialIm.chatRoom.state
        val existingRoom = if (imState.accountState == AccountStatus.CONNECTED) imState else null
        if (existingRoom?.userId == store.chatUserId) {
            // Already connected as this user: only the token needs refreshing.
            val token = store.chatToken
            if (!token.isBlank()) {
                val controller = initialIm.chatRoom
                controller.post(RoomIdLambda(controller, token))
            }
            return
        }

        val appKey = store.chatAppKey
        val userId = store.chatUserId
        val token = store.chatToken
        if (!appKey.isBlank() && !userId.isBlank() && !token.isBlank()) {
            val connectionParams = ConnectionParams(appKey, userId, token)
            val controller = initialIm.chatRoom
            controller.post(RoomActionLambda(0, controller, connectionParams))
        } else {
            ImManager.logInfo("connect skipped — missing credentials")
        }
    }

    /**
     * Starts the ReconnectLoop only while the runtime is enabled, the generation matches,
     * initialIm is still the registered manager and homePending is set. A stale call therefore
     * does nothing, and each accepted call replaces the previous home job.
     */
    fun connectAccountCoroutine(
        expectedGeneration: Long,
        session: RuntimeSession,
        initialIm: ImManager,
        immediate: Boolean
    ) {
        if (!enabled || expectedGeneration != generation.get()) return
        val state = sessionState
        val reservation = synchronized(state) {
            val stateGeneration = state.generation
            if (expectedGeneration == stateGeneration && state.manager === initialIm && state.homePending) {
                Reservation(stateGeneration, ++state.homeToken, state.homeJob)
            } else {
                null
            }
        } ?: return
        val task = session.scope.launch(
            Dispatchers.IO,
            CoroutineStart.LAZY,
            { ReconnectLoop(immediate, expectedGeneration, session, initialIm).execute() }
        )
        if (!state.attachHomeJob(reservation, task)) {
            task.cancel()
            return
        }
        reservation.previous?.cancel()
        task.start()
    }

    /**
     * Placeholder status used while no manager exists. The account is reported as
     * replacement_pending and recoverable. The room is "waiting_for_account" when an intent is
     * recorded for the current generation and "none" otherwise. Each getRoomRequest call reads
     * state separately, so a concurrent change can make the two reads disagree.
     */
    fun computeStatus(): ConnectionState {
        val state = sessionState
        val roomState = if (state.getRoomRequest(generation.get()) == null) {
            "none"
        } else {
            "waiting_for_account"
        }
        val desiredRoomId = state.getRoomRequest(generation.get())?.request?.desiredRoomId
        return ConnectionState(
            "replacement_pending",
            roomState,
            null,
            desiredRoomId,
            null,
            null,
            "replacement_pending",
            true
        )
    }

    /**
     * Blocks the calling thread for up to 5000 ms while the gate is armed. On timeout it logs a
     * warning and returns anyway, so callers proceed without validation.
     */
    fun awaitReadyCall() {
        val readiness = validationGate.state
        if (!readiness.ready && !readiness.latch.await(5000L.coerceAtLeast(0L), TimeUnit.MILLISECONDS)) {
            LiveLog.warn(
                "SdkRuntime",
                "network validation wait timed out; proceeding best-effort",
                null
            )
        }
    }

    /**
     * Registers initialIm as the manager for the current generation when none is registered yet.
     * Handlers and flags are wired before registerManager, so the manager is fully set up once
     * other code can find it. After registration it publishes the manager's state, resumes a
     * pending home connect immediately, and rebinds any pending room request to this manager
     * before restarting its join. Each rejected path closes the manager when release is true.
     */
    fun onSessionAttached(
        expectedGeneration: Long,
        initialIm: ImManager,
        release: Boolean
    ) {
        if (expectedGeneration == generation.get()) {
            val state = sessionState
            if (state.getManager(expectedGeneration) == null) {
                val reservation = synchronized(state) {
                    val stateGeneration = state.generation
                    if (expectedGeneration == stateGeneration && state.manager == null) {
                        ManagerReservation(stateGeneration, ++state.registrationToken)
                    } else {
                        null
                    }
                }
                if (reservation == null) {
                    if (release) initialIm.close()
                    return
                }
                initialIm.tokenHandler = ConnectionTask(expectedGeneration, initialIm, 2)
                initialIm.heartbeatTimer.notifyChanged()
                setHandlers(expectedGeneration, initialIm, eventSink)
                val connectionOn = enabled
                val controller = initialIm.chatRoom
                controller.post(FlagLambda(controller, connectionOn, 4))
                val acquired = state.registerManager(reservation, initialIm)
                if (!acquired.accepted) {
                    if (release) initialIm.close()
                    return
                }
                publish("im_state", toMap(initialIm.state))
                if (acquired.homePending) {
                    val request = activeSession
                    if (request != null && request.generation == expectedGeneration) {
                        connectAccountCoroutine(expectedGeneration, request, initialIm, true)
                    }
                }
                val intentState = acquired.roomRequest
                if (intentState != null && intentState.ticket.runtimeGeneration == expectedGeneration) {
                    val pendingRequest = intentState.request
                    if (pendingRequest != null) {
                        val request = pendingRequest.withIm(initialIm)
                        // Compare-and-replace against the intent just read; if another ticket or
                        // request replaced it meanwhile, the rebind and join are skipped.
                        if (state.replaceRoomRequest(expectedGeneration, intentState, RoomIntentState(intentState.ticket, request))) {
                            val imChannel = request.desiredRoomId
                            val sequence = intentState.ticket.joinVersion
                            if (!imChannel.isBlank()) {
                                val imController = initialIm.chatRoom
                                imController.post(RoomStateLambda(2, sequence, imController, imChannel))
                            }
                            joinRoomCoroutine(request, true)
                        }
                    }
                }
                return
            }
        }
        if (release) initialIm.close()
    }

    /**
     * Builds a credential request for the ticket, which must still be the stored intent, and swaps
     * it in by compare-and-replace. If a manager exists, it swaps in a copy bound to that manager
     * with a second compare-and-replace. Without a manager it publishes the placeholder and
     * returns false, leaving the intent for onSessionAttached. Otherwise it posts the desired room
     * and tries joinRoomSuspend, starting joinRoomCoroutine when that returns false.
     */
    suspend fun retryRoomJoin(
        ticket: RoomIntentTicket,
        appKey: String,
        userId: String,
        token: String,
        expireAt: Int,
        desiredRoom: String,
        isStillDesired: () -> Boolean
    ): Boolean {
        if (!isStillDesired()) {
            LiveLog.info("SdkRuntime", "IM room intent skipped — stale desiredRoom=$desiredRoom")
            return false
        }
        val session = activeSession ?: return false
        val ticketGeneration = ticket.runtimeGeneration
        if (ticketGeneration != generation.get() || session.generation != ticketGeneration) {
            return false
        }
        var request = RoomCredentialRequest(
            ticket,
            appKey,
            userId,
            token,
            expireAt,
            desiredRoom,
            isStillDesired,
            session,
            null
        )
        val state = sessionState
        val storedIntent = state.getRoomRequest(ticketGeneration) ?: return false
        if (storedIntent.ticket != ticket) {
            return false
        }
        val attempt = RoomIntentState(ticket, request)
        if (!state.replaceRoomRequest(ticketGeneration, storedIntent, attempt)) {
            return false
        }
        val initialIm = state.getManager(ticketGeneration)
        if (initialIm != null) {
            request = request.withIm(initialIm)
        }
        val room = RoomIntentState(ticket, request)
        if (initialIm != null && !state.replaceRoomRequest(ticketGeneration, attempt, room)) {
            return false
        }
        // The generation can move during the replacements; the newly stored request is then
        // released rather than left behind.
        if (ticketGeneration != generation.get()) {
            state.releaseRequest(ticketGeneration, room)
            return false
        }
        if (initialIm == null) {
            publishPlaceholderState()
            return false
        }
        val sequence = ticket.joinVersion
        if (!desiredRoom.isBlank()) {
            val controller = initialIm.chatRoom
            controller.post(RoomStateLambda(2, sequence, controller, desiredRoom))
        }
        val joined = joinRoomSuspend(request)
        if (!joined) {
            joinRoomCoroutine(request, false)
        }
        return joined
    }

    /**
     * Unlike connectCredentials, this always posts a full connect tagged with requestId. It does
     * nothing, and logs nothing, when any credential is blank.
     */
    fun connectCredentialsFinal(
        expectedGeneration: Long,
        store: TokenStore,
        initialIm: ImManager,
        requestId: Long
    ) {
        if (expectedGeneration != generation.get()) return
        val appKey = store.chatAppKey
        val userId = store.chatUserId
        val token = store.chatToken
        if (!appKey.isBlank() && !userId.isBlank() && !token.isBlank()) {
            val connectionParams = ConnectionParams(appKey, userId, token)
            val controller = initialIm.chatRoom
            controller.post(RoomStateLambda(0, requestId, controller, connectionParams))
        }
    }

    /**
     * Base delay doubles per attempt and caps at 8000 ms: attempt 0 gives 1000, 1 gives 2000, 2
     * gives 4000, and 3 or more gives 8000. For base 4000, nextLong(3200, 4801) returns 3200..4800
     * ms.
     */
    fun backoffDelay(attempt: Int): Long {
        val base = (1000L shl (if (attempt > 3) 3 else attempt)).coerceAtMost(8000L)
        val random = ThreadLocalRandom.current()
        val divisor = 5L
        // Jitter within 80%..120% of the capped exponential delay.
        return random.nextLong(4 * base / divisor, base * 6 / divisor + 1L)
    }

    /**
     * Grants the slot when it is empty, or when its weakly held owner has been collected. A repeat
     * claim by the same owner returns true, and any other owner gets false.
     */
    fun claimContainer(owner: LiveContainerFragment): Boolean {
        val current = containerRef?.get()
        if (current == null) {
            containerRef = WeakReference(owner)
            return true
        }
        return current === owner
    }

    /** Frees the container slot when [owner] still holds it. */
    fun releaseContainer(owner: LiveContainerFragment) {
        if (containerRef?.get() === owner) containerRef = null
    }

    /**
     * Reserves two consecutive ids. With base 10, sequence is 11 and commitSequence is 12. The
     * ticket becomes the recorded intent only when commitSequence exceeds pendingToken, so a
     * ticket or cancel created earlier but applied later cannot override a newer one. Bumping
     * roomToken and requestToken invalidates in-flight leases and room jobs. The ticket is
     * returned even when it was not accepted.
     */
    fun createRoomTicket(businessRoomId: String): RoomIntentTicket {
        val currentGeneration = generation.get()
        val base = (idAllocator.value as AtomicLong).getAndAdd(2L)
        val sequence = base + 1L
        val commitSequence = base + 2L
        val ticket = RoomIntentTicket(currentGeneration, sequence, commitSequence, concurrencyId.incrementAndGet(), businessRoomId)
        val intent = RoomIntentState(ticket, null)
        val state = sessionState
        val snapshot = synchronized(state) {
            if (currentGeneration == state.generation && commitSequence > state.pendingToken) {
                state.pendingToken = commitSequence
                state.roomRequest = intent
                state.roomToken += 1L
                state.requestToken += 1L
                Registration(true, state.manager)
            } else {
                Registration(false, null)
            }
        }
        if (snapshot.accepted) {
            val owner = snapshot.manager
            if (owner != null) {
                val controller = owner.chatRoom
                controller.post(ConnectionTask(sequence, controller, 0))
            }
        }
        return ticket
    }

    fun cancelRoomIntent(businessRoomId: String) {
        val currentGeneration = generation.get()
        // Takes a single id. After a ticket committed at 12, this cancel takes 13, so 13 > 12 and
        // it is accepted.
        val sequence = (idAllocator.value as AtomicLong).incrementAndGet()
        concurrencyId.incrementAndGet()
        val state = sessionState
        val result = synchronized(state) {
            if (currentGeneration == state.generation && sequence > state.pendingToken) {
                state.pendingToken = sequence
                state.roomRequest = null
                state.roomToken += 1L
                state.requestToken += 1L
                // The room job is detached under the lock and cancelled after it is released.
                val roomJob = state.roomJob
                state.roomJob = null
                LeaveRegistration(true, state.manager, roomJob)
            } else {
                LeaveRegistration(false, null, null)
            }
        }
        result.roomJob?.cancel()
        if (result.accepted) {
            val owner = result.manager
            if (owner != null) {
                val controller = owner.chatRoom
                controller.post(ConnectionTask(sequence, controller, 0))
            }
        }
    }

    /**
     * Cancels the room intent for the current RTC room, or with an empty id when there is none. It
     * then leaves RTC, posting the engine-readiness flag captured before leave(), and posts a gift
     * task. It frees the container slot and either runs the host's close callback or, without one,
     * finishes the weakly held activity.
     */
    fun closeLive() {
        val roomId = rtc.currentRoomId
        cancelRoomIntent(roomId ?: "")
        val rtcController = rtc
        val engineNotReady = !rtcController.engineReady
        rtcController.leave()
        rtcController.post(FlagLambda(rtcController, engineNotReady, 3))
        val giftManager = gift
        giftManager.mainHandler.post(GiftTask(giftManager, 0))
        // Closing frees the container slot, so the next open or createFragment may claim it.
        containerRef = null
        val close = onCloseRequested
        if (close != null) {
            close()
            return
        }
        activityRef?.get()?.finish()
    }

    /**
     * Matches by ticket equality and by request identity, so only the exact request object stored
     * in state counts. A copy made by withIm is current only after it replaces the stored one.
     */
    fun currentIntent(request: RoomCredentialRequest): RoomIntentState? {
        val intent = sessionState.getRoomRequest(request.ticket.runtimeGeneration)
        return if (intent == null || intent.ticket != request.ticket || intent.request !== request) null else intent
    }

    /**
     * Events are dropped silently while no sink is set.
     */
    fun publish(eventName: String, data: Map<String, Any?>) {
        val binding = eventSink
        if (binding != null) {
            binding.emitter(eventName, data)
        }
    }
}
