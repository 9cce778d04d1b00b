// Stand-in for the Agora Chat SDK (not served here): joining and leaving chat rooms.
package io.agora.chat;

import io.agora.ChatRoomChangeListener;
import io.agora.ValueCallBack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Rooms exist only in LocalChatServer: joins answer through LocalChatServer.post, and leaving
 * takes effect at once under LOCK, with no call to the service.
 */
public class ChatRoomManager {
    final List<ChatRoomChangeListener> listeners = new CopyOnWriteArrayList<>();
    private final ChatClient client;

    ChatRoomManager(ChatClient client) {
        this.client = client;
    }

    /** Fails with 201 unless logged in and connected. */
    public void joinChatRoom(String roomId, ValueCallBack<ChatRoom> callback) {
        LocalChatServer.post(() -> {
            int code;
            synchronized (LocalChatServer.LOCK) {
                code = LocalChatServer.join(client, roomId);
            }
            if (code == LocalChatServer.OK) callback.onSuccess(new ChatRoom(roomId));
            else callback.onError(code, "join failed");
        });
    }

    public void leaveChatRoom(String roomId) {
        synchronized (LocalChatServer.LOCK) {
            LocalChatServer.leave(client, roomId);
        }
    }

    public void addChatRoomChangeListener(ChatRoomChangeListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeChatRoomListener(ChatRoomChangeListener listener) {
        listeners.remove(listener);
    }
}
