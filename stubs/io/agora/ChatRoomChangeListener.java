// Stand-in for the Agora Chat SDK (not served here): events of the chat rooms the client is in.
package io.agora;

import java.util.List;

public interface ChatRoomChangeListener {
    void onChatRoomDestroyed(String roomId, String roomName);

    default void onMemberJoined(String roomId, String participant) {
    }

    void onMemberExited(String roomId, String roomName, String participant);

    /** reason 0 = removed by an admin, 1 = room destroyed, 2 = offline. */
    void onRemovedFromChatRoom(int reason, String roomId, String roomName, String participant);

    default void onMuteListAdded(String chatRoomId, List<String> mutes, long expireTime) {
    }

    default void onMuteListRemoved(String chatRoomId, List<String> mutes) {
    }

    default void onWhiteListAdded(String chatRoomId, List<String> whitelist) {
    }

    default void onWhiteListRemoved(String chatRoomId, List<String> whitelist) {
    }

    default void onAllMemberMuteStateChanged(String chatRoomId, boolean isMuted) {
    }

    default void onAdminAdded(String chatRoomId, String admin) {
    }

    default void onAdminRemoved(String chatRoomId, String admin) {
    }

    default void onOwnerChanged(String chatRoomId, String newOwner, String oldOwner) {
    }

    default void onAnnouncementChanged(String chatRoomId, String announcement) {
    }
}
