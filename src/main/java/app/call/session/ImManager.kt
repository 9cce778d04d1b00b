/*
 * Turns chat-room and custom messages from the chat SDK into flat event maps and queues them to
 * the room event handler, and tracks connection state and the handler callbacks. handleRoomMessage
 * checks each message against the current client snapshot (joined room, room generation, recent
 * ids), builds a map keyed by event type and adds common fields before enqueueing it.
 * handleHistoryComplete queues an end-of-history marker under the same snapshot check. The
 * handlers are volatile fields that callers may swap at any time, and close() tears everything
 * down once, clearing handlers before it stops the session and shuts down executors.
 */
package app.call.session

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import app.bridge.ImSyncCallback
import app.common.BoundedIdSet
import app.dispatch.MergedTaskDispatcher
import io.agora.chat.ChatMessage
import io.agora.chat.CustomMessageBody
import io.agora.chat.TextMessageBody
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

class ImManager(val context: Context) {
    @Volatile var roomEventHandler: ImSyncCallback? = null
    @Volatile var privateMessageHandler: ImSyncCallback? = null
    @Volatile var tokenHandler: ConnectionTask? = null
    @Volatile var stateHandler: ImSyncCallback? = null
    val mainHandler = Handler(Looper.getMainLooper())
    val clientInitialized = AtomicBoolean(false)
    val messageListenerAdded = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    /**
     * Holds up to 500 "channelId|msgId" keys, used only when duplicate ids are not allowed.
     */
    private val recentMessageIds = BoundedIdSet(500, false)
    val historyRequest = MergedTaskDispatcher(3, false)
    val heartbeatTimer = MergedTaskDispatcher { runnable -> mainHandler.post(runnable) }
    val handlerSignal = MergedTaskDispatcher { runnable -> mainHandler.post(runnable) }
    val messageListener = ChatMessageListener(this)
    val roomManager = ChatRoomManager(this)
    /**
     * Tasks are keyed by (channelId, generation), so events from different rooms or room
     * generations get different keys.
     */
    private val eventDispatcher = MergedTaskDispatcher(
        workers = 4,
        timerDispatcher = heartbeatTimer,
        taskKey = { task -> task.channelId to task.generation }
    )
    /**
     * A single worker thread named "live-im-worker", shut down in close().
     */
    private val workerPool = ExecutorHolder().apply {
        executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "live-im-worker") }
    }
    val chatRoom = ChatRoomClient(
        roomManager,
        LogForwarder(this, 0)
    ).also { client ->
        client.onStateChanged = SnapshotHandler(this, 2)
        client.onTokenRequired = SnapshotHandler(this, 0)
        client.onTerminal = SnapshotHandler(this, 1)
    }

    /**
     * Listener dispatch: private messages go to privateMessageHandler, snapshots to stateHandler,
     * token requests to tokenHandler.
     */
    val dispatcher = MergedTaskDispatcher { runnable -> mainHandler.post(runnable) }
    val tokenDispatcher = MergedTaskDispatcher { runnable -> mainHandler.post(runnable) }
    /**
     * Each getter rebuilds a list of zero or one handler on every access, so a handler set or
     * cleared later shows up at once; roomEventHandler is in none of these lists.
     */
    val messageListeners get() = listOfNotNull(privateMessageHandler)
    val snapshotListeners get() = listOfNotNull(stateHandler)
    val tokenListeners get() = listOfNotNull(tokenHandler)

    init {
        // A newly set state handler is given the current state; a newly set token task runs at
        // once if a token is already wanted.
        handlerSignal.onChange = { stateHandler?.invoke(state) }
        // The token task only runs when the client's current error kind is TOKEN.
        heartbeatTimer.onChange = { if (chatRoom.state.errorKind == ErrorKind.TOKEN) tokenHandler?.invoke() }
    }

    /**
     * Computed from the client snapshot on every read, so two reads may differ.
     */
    val state: ConnectionState get() = chatRoom.state.toConnectionState()

    /**
     * Enum names are lowercased, for example JOINED becomes "joined"; a null errorKind stays null.
     */
    fun Snapshot.toConnectionState() = ConnectionState(
        account = accountState.name.lowercase(),
        room = roomState.name.lowercase(),
        userId = userId,
        desiredRoomId = desiredRoomId,
        joinedRoomId = joinedRoomId,
        errorCode = errorCode,
        errorKind = errorKind?.name?.lowercase(),
        recoverable = recoverable
    )

    fun close() {
        // compareAndSet makes close idempotent: only the first caller runs the teardown, and later
        // calls return at once.
        if (!closed.compareAndSet(false, true)) return
        roomEventHandler = null
        privateMessageHandler = null
        stateHandler = null
        heartbeatTimer.cancel()
        tokenHandler = null
        handlerSignal.cancel()
        // Marks the session stopped before it cancels the pending worker, and cancels under the
        // worker's lock so that onCancel runs at most once even if another thread is cancelling
        // too.
        val session = roomManager
        session.stopped.set(true)
        val pending = session.worker
        synchronized(pending.lock) {
            if (!pending.cancelled) {
                pending.cancelled = true
                pending.onCancel?.invoke()
            }
        }
        session.removeListeners()
        val client = chatRoom
        // Sets the client's closed flag before the executors are shut down; shutdownNow interrupts
        // running tasks and drops queued ones.
        client.closed = true
        (client.executor.target as ScheduledThreadPoolExecutor).shutdownNow()
        workerPool.executor.shutdownNow()
    }

    fun handleHistoryComplete(channelId: String, generation: Long, count: Int) {
        val snapshot = chatRoom.state
        // Only queues the marker while the client is JOINED to this channel with the same room
        // generation; a late completion for an earlier room or generation is dropped.
        if (snapshot.roomState != RoomStatus.JOINED || snapshot.joinedRoomId != channelId || snapshot.roomGeneration != generation) {
            return
        }
        // Sentinel event marking the end of the history batch for this room generation.
        val connection = roomEventHandler ?: return
        // A negative count is clamped to 0, and for channel "r1", generation 7 the messageId is
        // "history-complete:r1:7".
        eventDispatcher.timerDispatcher.enqueue(connection, Task(eventDispatcher, channelId, generation, mapOf(
            "customEvent" to "history_complete",
            "type" to "history_complete",
            "channelId" to channelId,
            "messageId" to "history-complete:$channelId:$generation",
            "roomGeneration" to generation,
            "historyChatCount" to count.coerceAtLeast(0),
            "history_chat_count" to count.coerceAtLeast(0),
            "isHistory" to true
        )))
    }

    fun handleRoomMessage(
        message: ChatMessage,
        expectedChannelId: String?,
        expectedGeneration: Long?,
        allowDuplicateId: Boolean
    ) {
        // Picks the room from the caller's expected channel, then the message's recipient, then
        // its conversation id; if all are null the message is dropped.
        val channelId = expectedChannelId ?: message.to ?: message.conversationId() ?: return
        val snapshot = chatRoom.state
        val activeChannelId = snapshot.joinedRoomId
        if (activeChannelId == null) {
            logInfo("drop chat-room message no-active-room=true")
            return
        }
        if (activeChannelId != channelId) {
            logInfo("drop chat-room message room-mismatch=true")
            return
        }
        // The generation check only runs when a generation is given, so live messages that pass
        // null skip it.
        if (expectedGeneration != null && snapshot.roomGeneration != expectedGeneration) {
            logInfo("drop chat-room history stale-generation=true")
            return
        }
        // When allowDuplicateId is true, deduplication is skipped; the same flag becomes the
        // event's isHistory value.
        if (!allowDuplicateId) {
            val msgId = message.msgId ?: ""
            // Remember recent ids per room; the oldest ones are evicted beyond the capacity.
            val firstSeen = synchronized(recentMessageIds) {
                when {
                    // A blank id can't be deduplicated, so such messages always count as first
                    // seen.
                    msgId.isBlank() -> true
                    // For example, room "r1" and id "m9" give the key "r1|m9", so the same id in
                    // another room is not a duplicate; add returns false for a key already held.
                    recentMessageIds.ids.add("$channelId|$msgId") -> {
                        // Capacity is clamped to at least 1 so the trim loop always stops.
                        while (recentMessageIds.ids.size > recentMessageIds.capacity.coerceAtLeast(1)) {
                            val iterator = recentMessageIds.ids.iterator()
                            iterator.next()
                            iterator.remove()
                        }
                        true
                    }
                    else -> false
                }
            }
            if (!firstSeen) {
                logInfo("drop chat-room message duplicate-id=true")
                return
            }
        }
        val dispatchBody = message.body
        val event = when {
            // A custom body with a blank event name yields null, and the message is dropped at the
            // elvis below.
            dispatchBody is CustomMessageBody -> {
                val type = dispatchBody.event().orEmpty()
                if (type.isBlank()) {
                    null
                } else {
                    val payload = dispatchBody.params.orEmpty()
                    // The "payload" param is parsed as JSON; a missing or malformed payload gives
                    // an empty object, so each lookup below falls back to its default.
                    val data = parseJsonObject(payload["payload"])
                    // The nickname falls back in order: a non-blank nickname, then "用户" plus the
                    // uid (uid 42 gives "用户42"), then the sender id, then "用户" alone.
                    val nick = data.optString("nickname").takeIf(String::isNotBlank)
                        ?: data.opt("uid")?.let { "用户$it" }
                        ?: message.from
                        ?: "用户"
                    // Fields appear under both snake_case and camelCase keys, and the room id
                    // prefers the message param over the payload.
                    linkedMapOf<String, Any?>(
                        "customEvent" to type,
                        "type" to type,
                        "nickname" to nick,
                        "nick" to nick,
                        "sender_im_user_id" to message.from,
                        "senderImUserId" to message.from,
                        "uid" to data.opt("uid"),
                        "avatar" to data.optString("avatar").takeIf(String::isNotBlank),
                        "level" to data.opt("level"),
                        "guard_type" to (data.opt("guard_type") ?: data.opt("guardType")),
                        "guardType" to (data.opt("guard_type") ?: data.opt("guardType")),
                        "display_id" to (data.opt("display_id") ?: data.opt("displayId")),
                        "room_id" to (payload["room_id"] ?: data.opt("room_id")),
                    ).apply {
                        // The returns inside this inline apply leave handleRoomMessage itself, so
                        // an empty chat text or an unknown event type drops the whole message.
                        when (type) {
                            "chat" -> {
                                val content = data.optString("content").trim()
                                if (content.isEmpty()) return
                                put("content", content)
                            }
                            "enter" -> { put("content", "来了"); put("online", data.opt("online")) }
                            "like" -> put("count", asIntOrNull(data.opt("count")) ?: 1)
                            "follow" -> put("content", "关注了主播")
                            "gift" -> {
                                put("gift_id", data.opt("gift_id"))
                                var giftName = listOf("gift_name", "giftName").asSequence()
                                    .map { data.optString(it) }
                                    .firstOrNull { !it.isBlank() } ?: ""
                                // A gift name is looked up in the payload first, then in the raw
                                // message params under the same two keys.
                                if (giftName.isBlank()) {
                                    giftName = listOf("gift_name", "giftName").asSequence()
                                        .map { payload[it].orEmpty() }
                                        .firstOrNull { !it.isBlank() } ?: ""
                                }
                                put("gift_name", giftName)
                                put("giftName", giftName)
                                put("count", asIntOrNull(data.opt("count")) ?: 1)
                                put("full_screen", data.optBoolean("full_screen"))
                                // The icon and animation URL each take the first non-blank value
                                // in the listed key order, or "" if all are blank.
                                put("gift_icon", listOf("gift_icon", "icon", "icon_url").asSequence()
                                    .map { data.optString(it) }
                                    .firstOrNull { !it.isBlank() } ?: "")
                                put("animationUrl", listOf("svga_url", "mp4_url", "vap_url", "animation_url", "effect_url", "url").asSequence()
                                    .map { data.optString(it) }
                                    .firstOrNull { !it.isBlank() } ?: "")
                                put("content", "送出")
                            }
                            "ticket" -> {
                                put("order_id", data.opt("order_id")); put("show_id", data.opt("show_id"))
                                put("theme", data.optString("theme")); put("price", data.opt("price"))
                                put("buyer_count", data.opt("buyer_count"))
                                // Only a JSON array is read: JSON nulls and blank entries are
                                // skipped and the rest trimmed; any other value gives an empty
                                // list.
                                put("buyer_avatars", data.opt("buyer_avatars").let { value ->
                                    if (value is JSONArray) (0 until value.length()).mapNotNull { index ->
                                        value.opt(index)?.takeIf { it != JSONObject.NULL }?.toString()
                                            ?.trim()?.takeIf(String::isNotEmpty)
                                    } else emptyList<String>()
                                })
                                put("content", data.optString("content").ifBlank { "购买了门票" })
                            }
                            "guard" -> put("renew", data.optBoolean("renewed"))
                            "program" -> {
                                val showProgramName = data.optString("name")
                                // program_name gets a default when the name is blank, while name
                                // keeps the raw, possibly empty, value.
                                put("program_name", showProgramName.ifBlank { "节目" }); put("name", showProgramName)
                                put("program_id", data.opt("program_id"))
                                // The duration comes from duration, then duration_sec, then 5.
                                put("duration", asIntOrNull(data.opt("duration"))
                                    ?: asIntOrNull(data.opt("duration_sec")) ?: 5)
                            }
                            "exp" -> put("exp", data.opt("exp"))
                            "mute", "unmute", "kick" -> {
                                val uid = data.opt("uid")
                                // The uid is turned into a Long where possible, for example " 12 "
                                // becomes 12; a value that can't be parsed is kept as it was.
                                val normalizedUid: Long? = when (uid) {
                                    is Long -> uid
                                    is Int -> uid.toLong()
                                    is Number -> uid.toLong()
                                    is String -> uid.trim().toLongOrNull()
                                    else -> null
                                }
                                put("uid", normalizedUid ?: data.opt("uid"))
                            }
                            else -> { logInfo("unknown custom event skipped=true"); return }
                        }
                    }
                }
            }
            dispatchBody is TextMessageBody -> {
                val content = dispatchBody.message.orEmpty().trim()
                if (content.isEmpty()) null else {
                    // A plain text message takes its nickname from the "nickname" attribute, then
                    // the sender id, then "用户".
                    val senderNickname = message.getStringAttribute("nickname", "").ifBlank { message.from ?: "用户" }
                    mapOf(
                        "customEvent" to "chat",
                        "type" to "chat",
                        "nickname" to senderNickname,
                        "content" to content
                    )
                }
            }
            else -> null
        } ?: return
        val result = LinkedHashMap<String, Any?>(event)
        result["channelId"] = channelId
        result["messageId"] = message.msgId
        // isMine compares the sender with the user id in the snapshot that was taken when handling
        // began.
        result["isMine"] = message.from == snapshot.userId
        result["isHistory"] = allowDuplicateId
        val connection = roomEventHandler
        // The task carries the room generation read at the start of handling, not one read when it
        // is dispatched.
        eventDispatcher.timerDispatcher.enqueue(
            connection,
            Task(eventDispatcher, channelId, snapshot.roomGeneration, result)
        )
    }

    fun logMessages(channelId: String, messages: List<ChatMessage>?) {
        // Does nothing unless debug logging is on; a null list logs count=0.
        if (!debugEnabled) return
        logInfo("$channelId count=${messages?.size ?: 0}")
        messages.orEmpty().forEach { message ->
            logInfo(
                "$channelId id=${message.msgId} chatType=${message.chatType} " +
                    "direction=${message.direct()} type=${message.type} body=${message.body?.javaClass?.simpleName} " +
                    "from=${message.from} to=${message.to}"
            )
            // Only chat-room messages have their body, params and attributes logged in full.
            if (message.chatType == ChatMessage.ChatType.ChatRoom) {
                val identity = "$channelId id=${message.msgId}"
                when (val body = message.body) {
                    is TextMessageBody -> logChunked(identity, "text", body.message)
                    is CustomMessageBody -> {
                        logChunked(identity, "event", body.event())
                        logChunked(identity, "params", body.params)
                    }
                }
                logChunked(identity, "attributes", message.ext())
            }
        }
    }

    /**
     * Returns a new empty object for null, blank or malformed input instead of throwing.
     */
    fun parseJsonObject(raw: String?): JSONObject =
        if (raw.isNullOrBlank()) JSONObject() else runCatching { JSONObject(raw) }.getOrElse { JSONObject() }

    /** Logs the value in parts of at most 800 characters, with line breaks flattened. */
    private fun logChunked(identity: String, label: String, value: Any?) {
        val text = value?.toString().orEmpty().replace('\n', ' ').replace('\r', ' ')
        // For example, 1700 characters log as parts 1/3, 2/3 and 3/3 of 800, 800 and 100
        // characters; an empty value still logs one empty part.
        val chunks = text.chunked(800).ifEmpty { listOf("") }
        chunks.forEachIndexed { index, chunk ->
            logInfo("$identity $label part=${index + 1}/${chunks.size} value=$chunk")
        }
    }

    companion object {
        private const val TAG = "ImManager"

        @Volatile
        @JvmField
        var initializedAppKey: String? = null

        @Volatile
        @JvmField
        var debugEnabled: Boolean = false

        @JvmField
        val lock = Any()

        /**
         * Info and warning logs are written only while debugEnabled is true.
         */
        @JvmStatic fun logInfo(message: String) { if (debugEnabled) Log.i(TAG, message) }
        @JvmStatic fun logWarning(message: String) { if (debugEnabled) Log.w(TAG, message) }
        @JvmStatic fun logError(message: String, error: Throwable? = null) {
            // Logs regardless of debugEnabled and records only the throwable's class name, not its
            // message or stack trace.
            error?.let { Log.e(TAG, "$message throwableClass=${it.javaClass.simpleName}") } ?: Log.e(TAG, message)
        }

        /**
         * A Number is truncated by toInt, and a string is trimmed before parsing; anything else
         * gives null.
         */
        private fun asIntOrNull(value: Any?): Int? = when (value) {
            is Int -> value
            is Number -> value.toInt()
            is String -> value.trim().toIntOrNull()
            else -> null
        }

        /**
         * Returns the first non-blank trimmed value among content, url and image_url, or "" if
         * none is set.
         */
        fun Map<String, Any?>.extractMediaUrl(): String {
            var url = this["content"]?.toString()?.trim().orEmpty()
            if (url.isBlank()) {
                url = this["url"]?.toString()?.trim().orEmpty()
            }
            if (url.isBlank()) {
                url = this["image_url"]?.toString()?.trim().orEmpty()
            }
            return url
        }
    }
}
