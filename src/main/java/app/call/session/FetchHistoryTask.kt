/*
 * Starts a history fetch for one room and generation, searching upward without saving fetched
 * messages. If anything throws, the error is logged with the room id and a DeferredTask with an
 * empty list is posted to the manager's mainHandler for the same room and generation.
 */
package app.call.session

import io.agora.chat.Conversation
import io.agora.chat.FetchMessageOption

class FetchHistoryTask(
    private val owner: ChatRoomManager,
    private val roomId: String,
    private val generation: Long,
    private val imManager: ImManager,
) : () -> Any {
    override fun invoke(): Any {
        return try {
            val option = FetchMessageOption()
            option.setDirection(Conversation.SearchDirection.UP)
            option.setIsSave(false)
            // A fresh ArrayList and LinkedHashSet are created on each invocation, so separate runs
            // never share accumulated state.
            ChatRoomManager.fetchHistoryPage(
                owner,
                roomId,
                generation,
                option,
                "",
                ArrayList(),
                LinkedHashSet(),
            )
            Unit
        } catch (throwable: Throwable) {
            val errorMessage = "asyncFetchHistoryMessages throw room=" + roomId
            ImManager.logError(errorMessage, throwable)
            imManager.mainHandler.post(DeferredTask(imManager, roomId, generation, emptyList<Any>(), 1))
        }
    }
}
