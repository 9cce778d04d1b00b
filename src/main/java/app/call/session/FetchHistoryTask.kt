package app.call.session

import io.agora.chat.Conversation
import io.agora.chat.FetchMessageOption

class FetchHistoryTask(
    private val owner: ChatRoomManager,
    private val conversationId: String,
    private val signature: Long,
    private val currentHandler: ImManager,
) : () -> Any {
    override fun invoke(): Any {
        return try {
            val option = FetchMessageOption()
            // Direction UP pages toward older messages, and setIsSave(false) keeps the fetched
            // messages out of the local store.
            option.setDirection(Conversation.SearchDirection.UP)
            option.setIsSave(false)
            ChatRoomManager.fetchHistoryPage(
                owner,
                conversationId,
                signature,
                option,
                "",
                ArrayList(),
                LinkedHashSet(),
            )
            Unit
        } catch (throwable: Throwable) {
            val errorMessage = "asyncFetchHistoryMessages throw room=" + conversationId
            ImManager.logError(errorMessage, throwable)
            currentHandler.mainHandler.post(DeferredTask(currentHandler, conversationId, signature, emptyList<Any>(), 1))
        }
    }
}
