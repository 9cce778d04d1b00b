// Stand-in for the Agora Chat SDK (not served here): a chat room the client joined.
package io.agora.chat;

public class ChatRoom {
    private final String id;

    ChatRoom(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
