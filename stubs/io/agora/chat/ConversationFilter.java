// Stand-in for the Agora Chat SDK (not served here): a conversation filter (type only here).
package io.agora.chat;

public interface ConversationFilter {
}
