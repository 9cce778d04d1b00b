package app.call.session

import io.agora.ValueCallBack
import io.agora.chat.ChatRoom

/** Hands a chat-room join result to its JoinCallback: 0 on success, else the error code. */
class ChatRoomJoinCallback(private val callback: JoinCallback, private val kind: Int) : ValueCallBack<ChatRoom> {
    override fun onSuccess(value: ChatRoom?) = callback.onResult(0)

    override fun onError(code: Int, error: String?) = callback.onResult(code)
}
