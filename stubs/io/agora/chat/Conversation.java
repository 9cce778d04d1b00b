// Stand-in for the Agora Chat SDK (not served here): conversation kinds and paging directions.
package io.agora.chat;

public class Conversation {
    public enum ConversationType { Chat, GroupChat, ChatRoom }

    public enum SearchDirection { UP, DOWN }
}
