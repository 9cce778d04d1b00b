// Stand-in for the Agora Chat SDK (not served here): message listeners and room history.
package io.agora.chat;

import io.agora.CallBack;
import io.agora.MessageListener;
import io.agora.ValueCallBack;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ChatManager {
    final List<MessageListener> listeners = new CopyOnWriteArrayList<>();

    ChatManager() {
    }

    public void addMessageListener(MessageListener listener) {
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        listeners.remove(listener);
    }

    /** Pages a room's messages newest first; cursor "" starts at the newest. */
    public void asyncFetchHistoryMessages(String conversationId, Conversation.ConversationType type, int pageSize, String cursor,
                                          FetchMessageOption option, ValueCallBack<CursorResult<ChatMessage>> callback) {
        LocalChatServer.post(() -> {
            CursorResult<ChatMessage> page;
            synchronized (LocalChatServer.LOCK) {
                page = LocalChatServer.history(conversationId, pageSize, cursor);
            }
            callback.onSuccess(page);
        });
    }

    // Calls of other modules for which nothing is kept here: each reports an empty success.

    public static void f(ChatManager manager, String value, ConversationFilter filter, ValueCallBack<?> callback) {
        if (callback != null) callback.onSuccess(null);
    }

    public static void m(ChatManager manager, String value, ValueCallBack<?> callback) {
        if (callback != null) callback.onSuccess(null);
    }

    public static void p(ChatManager manager, ChatMessage message, ValueCallBack<?> callback) {
        if (callback != null) callback.onSuccess(null);
    }

    public static void o(ChatManager manager, ValueCallBack<?> callback, String first, String second, String third, int number) {
        if (callback != null) callback.onSuccess(null);
    }

    public static void j(ChatManager manager, boolean flag, CallBack callback) {
        if (callback != null) callback.onSuccess();
    }
}
