package app.call.session

import io.agora.ChatRoomChangeListener

/**
 * Room events are acted on only while the manager is not stopped and its generation still equals
 * the generation taken for this listener. A listener left over from an earlier generation ignores
 * every event.
 */
class ChatRoomListener(
    private val session: ChatRoomManager,
    private val generation: Long,
    private val handler: DelayedInvoker,
) : ChatRoomChangeListener {
    /**
     * Room events other than removal and destruction are ignored.
     */
    override fun onAnnouncementChanged(chatRoomId: String, announcement: String) {}

    override fun onMemberExited(roomId: String, roomName: String, participant: String) {}

    override fun onRemovedFromChatRoom(reason: Int, roomId: String, roomName: String, participant: String) {
        // The lambda is built before the checks, but it only runs if both checks pass.
        val task = RoomEventLambda(handler, reason, roomId)
        if (session.stopped.get()) return
        if (generation != session.generation) return
        task.invoke()
    }

    override fun onMuteListAdded(chatRoomId: String, mutes: MutableList<String>, expireTime: Long) {}

    override fun onMuteListRemoved(chatRoomId: String, mutes: MutableList<String>) {}

    override fun onWhiteListAdded(chatRoomId: String, whitelist: MutableList<String>) {}

    override fun onWhiteListRemoved(chatRoomId: String, whitelist: MutableList<String>) {}

    override fun onAdminAdded(chatRoomId: String, admin: String) {}

    override fun onAdminRemoved(chatRoomId: String, admin: String) {}

    override fun onOwnerChanged(chatRoomId: String, newOwner: String, oldOwner: String) {}

    override fun onAllMemberMuteStateChanged(chatRoomId: String, muted: Boolean) {}

    /**
     * Follows the same stop and generation checks as onRemovedFromChatRoom.
     */
    override fun onChatRoomDestroyed(roomId: String, roomName: String) {
        val task = RoomActionLambda(3, handler, roomId)
        if (session.stopped.get()) return
        if (generation != session.generation) return
        task.invoke()
    }
}
