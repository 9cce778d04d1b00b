/*
 * Pages chat room history from the chat SDK into one shared list capped at 100 messages, then
 * sorts it, keeps displayable entries and posts up to five of them to the main handler with
 * staggered delays, followed by one completion task. fetchHistoryPage issues one request per
 * unseen cursor through HistoryPageCallback, and each of its other exits except the stopped check
 * ends in deliverHistory. The stopped flag short-circuits both steps, and the generation argument
 * threaded through them is what every posted task receives.
 */
package app.call.session

import app.common.ShutdownGuard
import io.agora.chat.ChatClient
import io.agora.chat.ChatMessage
import io.agora.chat.Conversation
import io.agora.chat.CustomMessageBody
import io.agora.chat.FetchMessageOption
import io.agora.chat.TextMessageBody
import java.util.concurrent.atomic.AtomicBoolean

/**
 * 管理聊天室历史消息、监听器清理和登录状态检查。
 */
class ChatRoomManager(val imManager: ImManager) {
    /**
     * Once set, fetchHistoryPage and deliverHistory return at once, so no page is requested and
     * nothing is posted.
     */
    @JvmField val stopped = AtomicBoolean(false)
    val worker = ShutdownGuard()
    /**
     * Bumped by removeListeners; the history methods do not read this field but take a generation
     * argument, and that argument is what the posted tasks get.
     */
    @JvmField @Volatile var generation: Long = 0
    /**
     * Kept so removeListeners can unregister the same instances; both are then nulled, so a later
     * call skips them.
     */
    var connectionListener: ConnectionStateListener? = null
    var chatRoomListener: ChatRoomListener? = null

    /** 移除连接、聊天室和消息监听器，并递增代数。 */
    fun removeListeners() {
        generation += 1
        val client = ChatClient.getInstance()
        // runCatching keeps a failing SDK removal from skipping the other removals or the field
        // reset.
        connectionListener?.let { listener ->
            runCatching {
                client.removeConnectionListener(listener)
            }
        }
        chatRoomListener?.let { listener ->
            runCatching {
                client.chatroomManager().removeChatRoomListener(listener)
            }
        }
        // The message listener is removed only when messageListenerAdded flips from true to false,
        // so repeated calls remove it at most once.
        if (imManager.messageListenerAdded.compareAndSet(true, false)) {
            runCatching {
                client.chatManager().removeMessageListener(imManager.messageListener)
            }
        }
        connectionListener = null
        chatRoomListener = null
    }

    fun leaveRoom(roomId: String) = worker.execute(RoomActionLambda(this, roomId, imManager))

    fun deliverHistory(
        generation: Long,
        roomId: String,
        messages: ArrayList<ChatMessage>,
    ) {
        if (stopped.get()) {
            return
        }
        // Sorted by OrderComparator and cut to the first 100 before the displayable filter, so
        // fewer than 100 may remain to choose from.
        val sortedMessages = messages.sortedWith(OrderComparator(MessageComparator(0), 0)).take(100)
        if (ImManager.debugEnabled) {
            ImManager.logInfo("historyMessages room=${roomId} fetched=${sortedMessages.size} requested=100")
            sortedMessages.forEachIndexed { index, message ->
                val body = message.body
                val description = when (body) {
                    is TextMessageBody -> "text=${sanitizeForLog(body.message)}"
                    is CustomMessageBody -> "event=${sanitizeForLog(body.event())} params=${sanitizeForLog(body.params)}"
                    else -> "body=${message.body?.javaClass?.simpleName.orEmpty()}"
                }
                ImManager.logInfo(
                    "historyMessage index=$index id=${message.msgId.orEmpty()} timestamp=${message.msgTime} from=${message.from.orEmpty()} to=${message.to.orEmpty()} sdkType=${message.type} $description attributes=${sanitizeForLog(message.ext())}",
                )
            }
        }
        val historyMessages = sortedMessages.filter { message ->
            hasDisplayableContent(message)
        }
        val timedBarrages = historyMessages.take(5)
        val plan = if (timedBarrages.isEmpty()) {
            // With nothing to show, the completion task is still posted, with no delay and an
            // empty list.
            RoomHistoryRevealSchedule(0L, emptyList())
        } else {
            val delays = ArrayList<Long>(timedBarrages.size)
            var nextDelay = 0L
            // The second message waits 100 ms and each later one 500 ms more: five messages get 0,
            // 100, 600, 1100 and 1600 ms.
            timedBarrages.indices.forEach { index ->
                if (index > 0) {
                    nextDelay += when (index) {
                        1 -> 100L
                        else -> 500L
                    }
                }
                delays.add(nextDelay)
            }
            RoomHistoryRevealSchedule(
                nextDelay + if (timedBarrages.size == 1) {
                    100L
                } else {
                    500L
                },
                delays,
            )
        }
        timedBarrages.forEachIndexed { index, message ->
            imManager.mainHandler.postDelayed(
                MessageSendTask(
                    this,
                    imManager,
                    message,
                    roomId,
                    generation,
                ),
                plan.messageDelaysMs[index],
            )
        }
        // Its delay always exceeds the last message delay, so it is due after every
        // MessageSendTask.
        imManager.mainHandler.postDelayed(
            DeferredTask(
                imManager,
                roomId,
                generation,
                timedBarrages,
                1,
            ),
            plan.completionDelayMs,
        )
    }

    companion object {
        fun fetchHistoryPage(
            parent: ChatRoomManager,
            roomId: String,
            generation: Long,
            option: FetchMessageOption,
            cursor: String,
            collected: ArrayList<ChatMessage>,
            seenCursors: LinkedHashSet<String>,
        ) {
            if (parent.stopped.get()) {
                return
            }
            // A cursor already in seenCursors skips to the warning and delivery below, so paging
            // cannot loop; a second blank cursor also counts as repeated.
            if (seenCursors.add(cursor)) {
                // At most 50 per page and never past 100 in total: 0 collected asks for 50, 80
                // asks for 20, 100 delivers at once.
                val pageLimit = minOf(50, 100 - collected.size)
                if (pageLimit <= 0) {
                    parent.deliverHistory(generation, roomId, collected)
                    return
                }
                ImManager.logInfo(
                    "historyMessages request room=${roomId} pageSize=$pageLimit page=${seenCursors.size} collected=${collected.size} cursorPresent=${cursor.isNotBlank()}",
                )
                try {
                    // The callback gets the same collected list, cursor set, generation and
                    // option, so all pages share one state.
                    ChatClient.getInstance().chatManager().asyncFetchHistoryMessages(
                        roomId,
                        Conversation.ConversationType.ChatRoom,
                        pageLimit,
                        cursor,
                        option,
                        HistoryPageCallback(
                            parent,
                            collected,
                            parent.imManager,
                            roomId,
                            seenCursors,
                            generation,
                            option
                        )
                    )
                    return
                } catch (throwable: Throwable) {
                    ImManager.logError(
                        "asyncFetchHistoryMessages throw room=${roomId} page=${seenCursors.size}",
                        throwable
                    )
                    parent.deliverHistory(generation, roomId, collected)
                    return
                }
            }
            ImManager.logWarning(
                "historyMessages stopped room=${roomId} repeatedCursor=true collected=${collected.size}",
            )
            parent.deliverHistory(generation, roomId, collected)
        }

        /**
         * Null gives an empty string, line breaks become spaces so each entry stays on one line,
         * and output stops at 2500 characters.
         */
        fun sanitizeForLog(value: Any?): String =
            value
                ?.toString()
                .orEmpty()
                .replace('\n', ' ')
                .replace('\r', ' ')
                .take(2_500)
    }

    /**
     * Text counts when not blank; a custom body counts only for event "chat" with a payload whose
     * parsed JSON has non-blank content; other bodies never count.
     */
    fun hasDisplayableContent(message: ChatMessage): Boolean {
        return when (val body = message.body) {
            is TextMessageBody -> !body.message.isNullOrBlank()
            is CustomMessageBody ->
                body.event() == "chat" &&
                    imManager.parseJsonObject(body.params?.get("payload"))
                        .optString("content")
                        .isNotBlank()

            else -> false
        }
    }

    /**
     * True only if the current user equals userId and the client is connected; any exception gives
     * false.
     */
    fun isLoggedInAs(userId: String): Boolean {
        val client = ChatClient.getInstance()
        return runCatching {
            client.currentUser == userId && client.isConnected
        }.getOrDefault(false)
    }
}
