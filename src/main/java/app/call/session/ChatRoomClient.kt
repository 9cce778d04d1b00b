/*
 * Drives one chat account and its chat room through SDK initialization, login, token renewal and
 * room joining, and publishes every change as a Snapshot in state and through onStateChanged. Work
 * is submitted to roomManager.worker or scheduled on executor. The result handlers drop any result
 * whose captured generation or per-operation sequence no longer matches the current one.
 * generation marks the account session and rises on each stop, while sequence marks the room
 * intent and rises on an account change; lastError is scoped to one of the two. connect leads to
 * initialize, then login, then joinRoom, and failures go to backoff retries, token requests or
 * terminal states.
 */
package app.call.session

import android.os.Looper
import app.common.CanvasRegistry

import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledThreadPoolExecutor

class ChatRoomClient(val roomManager: ChatRoomManager, val logger: LogForwarder) {
    /**
     * Runs action on the thread pool behind executor; once closed is set, or when the pool rejects
     * the task, the action is dropped without running or being reported.
     */
    fun post(action: () -> Any?) {
        if (closed) return
        try {
            (executor.target as ScheduledThreadPoolExecutor).execute(Runnable {
                action()
            })
        } catch (e: RejectedExecutionException) {
            // tasks rejected by the executor are dropped
        }
    }

    /**
     * Recomputes roomState, publishes it, then tries to join when auto-rejoin is on and the
     * account is connected; a room terminal for the current sequence keeps TERMINAL.
     */
    fun refreshRoomState() {
        if (roomId == null) roomState = RoomStatus.NONE
        else if (!isTerminatedNow()) roomState = RoomStatus.WAITING_FOR_ACCOUNT
        publishState()
        if (autoRejoin && status == AccountStatus.CONNECTED && !isTerminatedNow()) joinRoom()
    }

    fun joinRoom() {
        val targetRoomId = roomId ?: return
        // Only one join runs at a time: a pending joinRequest blocks a second, and nothing starts
        // while the account is not connected or the room is terminal for this sequence.
        if (!autoRejoin || status != AccountStatus.CONNECTED || isTerminatedNow() || joinRequest != null) return
        if (roomState == RoomStatus.JOINED && joinedRoomId == targetRoomId) return
        // Raising joinTimeoutSequence moves past the token given to any earlier retry, and
        // clearing the flag lets onJoinFailed schedule a new one.
        joinTimeoutSequence += 1
        joinRetryScheduled = false
        // The request captures generation, room sequence, a fresh join number and the room, so
        // onJoinFailed can tell whether it still matches the current intent.
        val request = PendingRoom(generation, sequence, ++joinSequence, targetRoomId)
        joinRequest = request
        roomState = RoomStatus.JOINING
        // A fresh attempt drops the terminal mark and any room-scoped error.
        resetTerminal()
        publishState()
        val callback = JoinCallback(0, this, request)
        // A null from submit makes the callback report -1 at once, so a refused submission takes
        // the same path as a failed join.
        if (roomManager.worker.submit(ClientInitTask(targetRoomId, roomManager.imManager, callback)) == null) callback.onResult(-1)
        // A task carrying this request is scheduled 15,000 ms out, whatever the join's outcome by
        // then.
        executor.schedule(15_000L, RoomActionLambda(1, this, request))
    }

    fun terminate(code: Int, silent: Boolean) {
        // previousRoomId and lastError are read before stop, because stop clears account-scoped
        // errors through clearResolvedError and cancels the active join.
        val previous = previousRoomId
        val keptError = lastError
        stop(clearRoomId = false)
        if (previous != null) leaveRoom(previous)
        joinedRoomId = null
        status = AccountStatus.TERMINAL
        // When silent, the error already set is kept, as on initialization failure, under the new
        // generation.
        if (!silent) setError(code, ErrorKind.ACCOUNT_TERMINAL, false) else lastError = keptError?.copy(epoch = generation)
        // The room is marked terminal only when a room is wanted; with no roomId, roomState is
        // left as is.
        if (roomId != null) {
            terminalSequence = sequence
            roomState = RoomStatus.TERMINAL
        }
        publishState()
        onTerminal?.invoke(code)
    }

    /**
     * Raising generation makes pending results tagged with the old value fail the checks in
     * onLoginResult, onRenewResult and the init-result handler.
     */
    fun stop(clearRoomId: Boolean) {
        generation += 1
        resetSession(!clearRoomId)
        clearResolvedError()
    }

    /**
     * A TERMINAL roomState counts only while terminalSequence equals the current sequence, so a
     * mark from an earlier sequence no longer blocks joins.
     */
    fun isTerminatedNow(): Boolean = roomState == RoomStatus.TERMINAL && terminalSequence == sequence

    /**
     * Raises every per-operation counter so in-flight results and tokens no longer match, clears
     * the retry flags and queued token, and resets the token retry count.
     */
    fun resetSession(cancelActiveJoin: Boolean) {
        initAttempt += 1
        loginSequence += 1
        tokenSequence += 1
        tokenAttempt += 1
        loginTimeoutSequence += 1
        joinTimeoutSequence += 1
        loginRetryScheduled = false
        joinRetryScheduled = false
        renewingToken = false
        pendingToken = null
        tokenRetryCount = 0
        if (cancelActiveJoin) {
            // The active join's room is left unless it is previousRoomId, which terminate,
            // roomTerminated and connect leave themselves through leaveRoom.
            joinRequest?.let { active -> if (active.roomId != null && active.roomId != previousRoomId) roomManager.leaveRoom(active.roomId) }
            joinRequest = null
        }
    }

    fun roomTerminated(code: Int) {
        joinedRoomId = null
        val active = joinRequest?.roomId
        val previous = previousRoomId
        if (previous != null) leaveRoom(previous)
        // The active room is left only when it differs from the previous one, so one room is not
        // left twice.
        if (active != null && active != previous) roomManager.leaveRoom(active)
        joinRequest = null
        joinTimeoutSequence += 1
        joinRetryScheduled = false
        // The terminal mark and the error are tied to the current room sequence, so both stop
        // applying once sequence changes.
        terminalSequence = sequence
        roomState = RoomStatus.TERMINAL
        lastError = ErrorState(code, ErrorKind.ROOM_TERMINAL, false, generation, sequence)
        publishState()
    }

    fun leaveRoom(roomId: String) {
        roomManager.leaveRoom(roomId)
        if (previousRoomId == roomId) previousRoomId = null
    }

    fun onJoinFailed(request: PendingRoom, code: Int) {
        // A failure for a request whose sequence or room is outdated only recomputes state, which
        // may start a join for the current room.
        if (request.sequence != sequence || request.roomId != roomId) {
            refreshRoomState()
            return
        }
        // Code 201 is handled as loss of the account connection: the room waits for the account
        // and a login starts unless one is already in flight.
        if (code == 201) {
            joinedRoomId = null
            roomState = RoomStatus.WAITING_FOR_ACCOUNT
            status = AccountStatus.DISCONNECTED
            setError(code, ErrorKind.TRANSIENT, true)
            publishState()
            if (!loginInFlight) login(generation)
            return
        }
        // These codes end the room but leave the account status unchanged.
        if (code in ChatRoomClient.ROOM_TERMINAL_CODES) {
            logger("join terminal failure code=$code")
            roomTerminated(code)
            return
        }
        val expectedGeneration = generation
        val expectedSequence = sequence
        joinedRoomId = null
        // At most one join retry is pending, and none is scheduled once the room is gone or
        // terminal for this sequence.
        if (joinRetryScheduled || roomId == null || isTerminatedNow()) return
        val attempt = joinRetryCount
        // The count stops at MAX_ROOM_RETRIES, capping the backoff index while retries keep being
        // scheduled; failures 1 to 5 use indexes 0, 1, 2, 3, 3, about 1, 2, 4, 8 and 8 seconds.
        if (attempt < ChatRoomClient.MAX_ROOM_RETRIES) joinRetryCount = attempt + 1
        roomState = RoomStatus.RETRY_WAITING
        lastError = ErrorState(code, ErrorKind.TRANSIENT, true, generation, sequence)
        publishState()
        // With auto-rejoin off, RETRY_WAITING is published but no retry is scheduled.
        if (!autoRejoin) return
        val delayMs = computeBackoff(attempt)
        val retryToken = ++joinTimeoutSequence
        joinRetryScheduled = true
        logger("join retry scheduled delayMs=$delayMs code=$code")
        executor.schedule(delayMs, RetryCheckTask(retryToken, this, expectedGeneration, expectedSequence, request.roomId))
    }

    /**
     * Clears lastError only when it is account-scoped (roomGeneration null); room-scoped errors
     * stay.
     */
    fun clearResolvedError() {
        if (lastError?.roomGeneration == null) lastError = null
    }

    /**
     * Counterpart of clearResolvedError: drops the terminal mark and only room-scoped errors.
     */
    fun resetTerminal() {
        terminalSequence = null
        if (lastError?.roomGeneration != null) lastError = null
    }

    fun publishState() {
        // account errors belong to the current generation, room errors to the current room sequence
        val publicError = lastError?.takeIf { error -> if (error.roomGeneration == null) error.epoch == generation else error.roomGeneration == sequence }
        // With no applicable error, recoverable is derived: false when the account or room is
        // terminal or neither credentials nor a room is set, e.g. IDLE with neither.
        val publicState = Snapshot(
            status,
            roomState,
            credentials?.userId,
            roomId,
            joinedRoomId,
            sequence,
            publicError?.code,
            publicError?.kind,
            publicError?.recoverable ?: (status != AccountStatus.TERMINAL && roomState != RoomStatus.TERMINAL && (credentials != null || roomId != null))
        )
        // state is assigned before the listener runs, so a listener reading state sees this
        // snapshot.
        state = publicState
        onStateChanged?.invoke(publicState)
    }

    /**
     * Like refreshRoomState without publishing or joining; a pending joinRequest gives JOINING,
     * and a terminal mark for this sequence is left untouched.
     */
    fun updateState() {
        if (roomId == null) roomState = RoomStatus.NONE
        else if (!isTerminatedNow()) {
            roomState = if (joinRequest == null) RoomStatus.WAITING_FOR_ACCOUNT else RoomStatus.JOINING
        }
    }

    fun onRenewResult(generation: Long, sequence: Long, token: String?, code: Int) {
        // Stale results are ignored, and raising tokenSequence right after makes a second delivery
        // of this result ignored too.
        if (generation != this.generation || sequence != tokenSequence) return
        tokenSequence += 1
        renewingToken = false
        val next = pendingToken
        pendingToken = null
        // A token queued during this renewal takes priority: if it differs from the one just
        // tried, it is renewed at once and this result is discarded.
        if (next != null && next != token && credentials != null) {
            tokenRetryCount = 0
            tokenAttempt += 1
            renewToken(next, generation)
            return
        }
        if (code == 0) {
            tokenRetryCount = 0
            clearResolvedError()
            publishState()
        } else if (code == 104 || code == 108) {
            setError(code, ErrorKind.TOKEN, true)
            publishState()
            onTokenRequired?.invoke(true)
        } else if (code in TERMINAL_ERROR_CODES) {
            terminate(code, silent = false)
        } else {
            setError(code, ErrorKind.TRANSIENT, true)
            publishState()
            logger("renew token failed code=$code")
            // Transient failures retry with backoff only while the account is not terminal and
            // credentials exist; tokenRetryCount caps the backoff index at MAX_TOKEN_RETRIES.
            if (status == AccountStatus.TERMINAL || credentials == null) return
            val attempt = tokenRetryCount
            if (attempt < ChatRoomClient.MAX_TOKEN_RETRIES) tokenRetryCount = attempt + 1
            val delayMs = computeBackoff(attempt)
            val retryToken = ++tokenAttempt
            executor.schedule(delayMs, TokenRetryTask(this, retryToken, generation, token))
        }
    }

    fun computeBackoff(index: Int): Long {
        // Indexes 0, 1, 2 and 3 or more give 1,000, 2,000, 4,000 and 8,000 ms; for index 1 the
        // jittered value is clamped to 1,600..2,400 ms.
        val baseDelay = minOf(ChatRoomClient.MAX_BACKOFF_MS, ChatRoomClient.BASE_BACKOFF_MS shl minOf(index, 3))
        // the jittered delay is kept within 80%..120% of the base delay
        return jitter(baseDelay).coerceIn(4 * baseDelay / 5, baseDelay * 6 / 5)
    }

    /**
     * Records an account-scoped error under the current generation, shown until generation changes
     * or clearResolvedError runs.
     */
    fun setError(code: Int, kind: ErrorKind, recoverable: Boolean) {
        lastError = ErrorState(code, kind, recoverable, generation, null)
    }

    fun initialize(appKey: String, generation: Long) {
        // The init-result handler drops any result whose attempt number differs from initAttempt,
        // so only the latest initialize counts.
        val attempt = ++initAttempt
        status = AccountStatus.INITIALIZING
        publishState()
        val callback = RetryCallback(this, generation, attempt, 0)
        val imManager = roomManager.imManager
        val task = TaskRunner(roomManager, callback, appKey, imManager, 0)
        // initialization runs on the main thread
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run()
        } else {
            imManager.mainHandler.post(task)
        }
    }

    fun login(generation: Long) {
        val credentials = credentials ?: return
        if (status == AccountStatus.TERMINAL) return
        loginTimeoutSequence += 1
        // onLoginResult ignores any result whose sequence differs from loginSequence, including
        // those of earlier logins.
        val attempt = ++loginSequence
        loginRetryScheduled = false
        status = AccountStatus.LOGGING_IN
        clearResolvedError()
        publishState()
        val callback = RetryCallback(this, generation, attempt, 1)
        // -1 falls outside the token and terminal codes checked in onLoginResult.
        if (roomManager.worker.submit(TokenLoginTask(roomManager, credentials.userId, credentials.token, callback, roomManager.imManager)) == null) callback.onResult(-1)
        executor.schedule(15_000L, LoginTimeoutTask(generation, this, attempt, 1))
    }

    fun renewToken(token: String, generation: Long) {
        renewingToken = true
        pendingToken = null
        // Each renewal takes a new tokenSequence, so onRenewResult discards the result of any
        // earlier renewal.
        val renewToken = ++tokenSequence
        val callback = TokenRetryCallback(this, generation, renewToken, token)
        if (roomManager.worker.submit(RoomPromoteTask(token, roomManager, callback, roomManager.imManager)) == null) callback.onResult(-1)
        executor.schedule(15_000L, TokenRetryTask(generation, this, renewToken, token))
    }

    var credentials: ConnectionParams? = null
    var status = AccountStatus.IDLE
    var roomState = RoomStatus.NONE
    var roomId: String? = null
    var joinedRoomId: String? = null
    var previousRoomId: String? = null
    var onTokenRequired: ((Any?) -> Unit)? = null
    var onTerminal: ((Any?) -> Unit)? = null
    var onStateChanged: ((Any?) -> Unit)? = null
    /**
     * Both sequences start at Long.MIN_VALUE.
     */
    var connectSequence = Long.MIN_VALUE
    var roomIntentSequence = Long.MIN_VALUE
    /**
     * Account-session epoch: raised by stop, carried by callbacks and tagged on account errors.
     */
    var generation = 0L
    /**
     * Room-intent sequence, matched against join requests, the terminal mark and room errors.
     */
    var sequence = 0L
    var initAttempt = 0L
    var loginSequence = 0L
    var joinSequence = 0L
    /**
     * The join in progress; joinRoom refuses to start another while it is set.
     */
    var joinRequest: PendingRoom? = null
    var loginRetryCount = 0
    var joinRetryCount = 0
    var loginTimeoutSequence = 0L
    var joinTimeoutSequence = 0L
    var loginRetryScheduled = false
    var joinRetryScheduled = false
    var terminalSequence: Long? = null
    val executor = CanvasRegistry(7)
    val jitter: (Long) -> Long = BackoffJitter
    var tokenRetryCount = 0
    var tokenAttempt = 0L
    var renewingToken = false
    var pendingToken: String? = null
    var loginInFlight = false
    var tokenSequence = 0L
    var lastError: ErrorState? = null
    /**
     * When false, joins are not started and failed joins are not retried.
     */
    var autoRejoin = true
    var listenersRegistered = false
    var listenerGeneration = 0L

    /**
     * Volatile so a read from any thread sees the latest snapshot assigned by publishState.
     */
    @Volatile
    var state = Snapshot(
        AccountStatus.IDLE,
        RoomStatus.NONE,
        null,
        null,
        null,
        0,
        null,
        null,
        false
    )

    /**
     * Volatile so post sees a closed flag set on another thread.
     */
    @Volatile
    var closed = false

    companion object {
        fun connect(chat: ChatRoomClient, params: ConnectionParams) {
            // Blank appKey, userId or token leave the client unchanged apart from a log line.
            if (params.appKey.isBlank() || params.userId.isBlank() || params.token.isBlank()) {
                chat.logger("connect ignored because credentials are incomplete")
                return
            }
            val current = chat.credentials
            // The first connect counts as an account change, while a token change needs existing
            // credentials; the same account with a new token gives false and true.
            val accountChanged = current == null || current.appKey != params.appKey || current.userId != params.userId
            val tokenChanged = current != null && current.token != params.token
            // Repeating the same credentials on a terminal account only republishes the snapshot.
            if (accountChanged || tokenChanged || chat.status != AccountStatus.TERMINAL) {
                // Switching accounts tears down the old one: room intent dropped, sequence raised
                // so old joins and terminal marks go stale, the old room left, listeners removed,
                // a logout submitted.
                if (current != null && accountChanged) {
                    // connectSequence stops at Long.MAX_VALUE instead of wrapping.
                    chat.connectSequence += (if (chat.connectSequence != Long.MAX_VALUE) 1 else 0)
                    val previous = chat.joinedRoomId
                    val pending = chat.previousRoomId
                    chat.resetSession(true)
                    chat.roomId = null
                    chat.joinedRoomId = null
                    chat.sequence += 1
                    chat.resetTerminal()
                    // previousRoomId, when set, is left in place of joinedRoomId, so only one of
                    // the two is left.
                    if (pending != null) chat.leaveRoom(pending) else if (previous != null) chat.leaveRoom(previous)
                    if (chat.listenersRegistered) {
                        chat.listenerGeneration += 1
                        chat.roomManager.removeListeners()
                        chat.listenersRegistered = false
                    }
                    chat.roomManager.worker.submit(LogoutTask())
                }
                chat.credentials = params
                // Changed credentials restart the session under a new generation; identical ones
                // restart initialization only when not connected, logging in or initializing, e.g.
                // after DISCONNECTED.
                val shouldInitialize = if (accountChanged || tokenChanged) {
                    chat.stop(clearRoomId = false)
                    chat.clearResolvedError()
                    chat.loginRetryCount = 0
                    chat.loginInFlight = false
                    chat.status = AccountStatus.INITIALIZING
                    if (accountChanged) {
                        chat.joinedRoomId = null
                        chat.roomState = if (chat.roomId == null) RoomStatus.NONE else RoomStatus.WAITING_FOR_ACCOUNT
                    } else {
                        chat.updateState()
                    }
                    true
                } else {
                    chat.status != AccountStatus.CONNECTED && chat.status != AccountStatus.LOGGING_IN && chat.status != AccountStatus.INITIALIZING
                }
                if (shouldInitialize) chat.initialize(params.appKey, chat.generation)
            } else {
                chat.publishState()
            }
        }

        fun onLoginResult(generation: Long, chat: ChatRoomClient, sequence: Long, code: Int) {
            // Drops results from another generation or login; raising loginSequence right after
            // drops a second delivery of this result too.
            if (generation != chat.generation || sequence != chat.loginSequence) return
            chat.loginSequence += 1
            if (code == 0) {
                chat.loginRetryCount = 0
                chat.loginInFlight = false
                chat.status = AccountStatus.CONNECTED
                chat.clearResolvedError()
                chat.publishState()
                if (chat.autoRejoin && !chat.isTerminatedNow()) chat.joinRoom()
                return
            }
            // Token codes leave the account DISCONNECTED and wait for the host to supply a token;
            // no retry is scheduled.
            if (code == 104 || code == 108) {
                chat.loginInFlight = false
                chat.status = AccountStatus.DISCONNECTED
                chat.joinedRoomId = null
                chat.updateState()
                chat.setError(code, ErrorKind.TOKEN, true)
                chat.publishState()
                chat.onTokenRequired?.invoke(true)
                return
            }
            if (code in ChatRoomClient.TERMINAL_ERROR_CODES) {
                chat.terminate(code, silent = false)
                return
            }
            chat.loginInFlight = false
            chat.status = AccountStatus.DISCONNECTED
            chat.setError(code, ErrorKind.TRANSIENT, true)
            chat.publishState()
            // Only one login retry is pending at a time; the count caps the backoff index as for
            // joins.
            if (chat.credentials == null || chat.status == AccountStatus.TERMINAL || chat.loginRetryScheduled) return
            val attempt = chat.loginRetryCount
            if (attempt < ChatRoomClient.MAX_LOGIN_RETRIES) chat.loginRetryCount = attempt + 1
            val delayMs = chat.computeBackoff(attempt)
            val retryToken = ++chat.loginTimeoutSequence
            chat.loginRetryScheduled = true
            chat.logger("login retry scheduled delayMs=$delayMs code=$code")
            chat.executor.schedule(delayMs, LoginTimeoutTask(retryToken, chat, generation, 0))
        }

        private const val MAX_LOGIN_RETRIES = 3
        private const val MAX_ROOM_RETRIES = 3
        private const val MAX_TOKEN_RETRIES = 3
        private const val BASE_BACKOFF_MS = 1_000L
        private const val MAX_BACKOFF_MS = 8_000L
        /**
         * Login or renewal results with these codes terminate the account.
         */
        val TERMINAL_ERROR_CODES = setOf(
            8, 100, 101, 102, 103, 105, 110, 111, 202, 204, 206, 207, 210,
            213, 214, 216, 217, 218, 220, 305
        )
        /**
         * Join failures with these codes end only the room, through roomTerminated.
         */
        val ROOM_TERMINAL_CODES = setOf(700, 703, 704, 705, 707)
    }
}
