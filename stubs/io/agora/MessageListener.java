// Stand-in for the Agora Chat SDK (not served here): messages received by the client.
package io.agora;

import io.agora.chat.ChatMessage;
import java.util.List;

public interface MessageListener {
    void onMessageReceived(List<ChatMessage> messages);

    default void onCmdMessageReceived(List<ChatMessage> messages) {
    }
}
