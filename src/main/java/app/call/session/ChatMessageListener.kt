/*
 * Turns batches of received chat messages into manager calls and listener events. Messages sent by
 * this client are skipped. Chat-room messages are passed whole to imManager's room handler.
 * One-to-one messages become a map event, with content taken from the body and a type read from
 * the ext map, and ValueForwarder kind 0 hands that event to every message listener. Command
 * messages are only logged.
 */
package app.call.session

import io.agora.MessageListener
import io.agora.chat.ChatMessage
import io.agora.chat.ImageMessageBody
import io.agora.chat.MessageBody
import io.agora.chat.TextMessageBody

/** Maps incoming Agora chat messages to manager callbacks and listener events. */
class ChatMessageListener(
    private val imManager: ImManager,
) : MessageListener {

    override fun onMessageReceived(messages: MutableList<ChatMessage>?) {
        // A null or empty batch returns before anything is logged.
        if (messages.isNullOrEmpty()) return
        imManager.logMessages("onMessageReceived", messages)
        messages.forEach { message ->
            if (message.direct() == ChatMessage.Direct.SEND) return@forEach
            // Only chat room and one-to-one messages are handled; other chat types are ignored.
            when (message.chatType) {
                // Room messages skip the content and type extraction below.
                ChatMessage.ChatType.ChatRoom -> imManager.handleRoomMessage(message, null, null, false)
                ChatMessage.ChatType.Chat -> {
                    // A missing ext map becomes empty, so messageType falls back to the body-based
                    // default.
                    val ext = message.ext().orEmpty()
                    val body = message.body
                    val messageType = messageType(ext, body)
                    // Text bodies give their trimmed text. Image bodies try the remote URL, then
                    // the thumbnail URL, then a media URL from ext. For example, a remote URL of "
                    // " and a thumbnail of "t" yield "t". Any other body uses the ext media URL.
                    val content = when (body) {
                        is TextMessageBody -> body.message
                            ?.trim()
                            ?.toString()
                            .orEmpty()
                        is ImageMessageBody -> body.remoteUrl
                            ?.trim()
                            ?.toString()
                            .orEmpty()
                            .ifBlank {
                                body.thumbnailUrl
                                    ?.trim()
                                    ?.toString()
                                    .orEmpty()
                            }
                            .ifBlank { with(ImManager) { ext.extractMediaUrl() } }
                        else -> with(ImManager) { ext.extractMediaUrl() }
                    }
                    // Only presence flags and the sorted ext key names are logged, not the URLs,
                    // so the line shows which image source was empty.
                    if (body is ImageMessageBody) {
                        ImManager.logInfo(
                            "private image mapped id=${message.msgId} " +
                                "contentPresent=${!content.isNullOrBlank()} " +
                                "remoteUrlPresent=${body.remoteUrl?.isNotBlank() == true} " +
                                "thumbnailUrlPresent=${body.thumbnailUrl?.isNotBlank() == true} " +
                                "extKeys=${ext.keys.sortedBy { key -> key.toString() }}"
                        )
                    }
                    val from = message.from.orEmpty()
                    // isMine compares the sender with the user id in the current chat-room state.
                    val event = mapOf(
                        "id" to message.msgId,
                        "fromUserId" to from,
                        "toUserId" to message.to.orEmpty(),
                        "content" to content,
                        "msgType" to messageType,
                        "isMine" to (
                            from == imManager.chatRoom.state.userId
                            ),
                        "createdAt" to message.msgTime,
                    )
                    imManager.dispatcher.dispatch(imManager.messageListeners, ValueForwarder(event, 0))
                }
                else -> Unit
            }
        }
    }

    /**
     * Command messages are logged and never dispatched.
     */
    override fun onCmdMessageReceived(messages: MutableList<ChatMessage>?) =
        imManager.logMessages("onCmdMessageReceived", messages)

    private fun messageType(ext: Map<String, Any>, body: MessageBody?): Int {
        // "msg_type" wins. "msgType" is read only when "msg_type" is absent or null.
        val rawType = ext["msg_type"] ?: ext["msgType"]
        // Numbers are truncated, so 2.7 gives 2. A numeric string such as "3" gives 3, and any
        // other string gives 1. With no type key, text bodies give 1 and all other bodies give 2.
        return when (rawType) {
            is Number -> rawType.toInt()
            is String -> rawType.toIntOrNull() ?: 1
            else -> if (body !is TextMessageBody) 2 else 1
        }
    }
}
