/*
 * Hands one chat message to ImManager.handleRoomMessage with the flag true, unless the owning
 * ChatRoomManager was stopped first.
 */
package app.call.session

import io.agora.chat.ChatMessage

class MessageSendTask(
    private val owner: ChatRoomManager,
    private val handler: ImManager,
    private val message: ChatMessage,
    private val roomId: String,
    private val generation: Long,
) : Runnable {
    override fun run() {
        if (owner.stopped.get()) return
        handler.handleRoomMessage(message, roomId, generation, true)
    }
}
