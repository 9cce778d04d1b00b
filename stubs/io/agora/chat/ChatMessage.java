// Stand-in for the Agora Chat SDK (not served here): one message, as the service delivers and stores it.
package io.agora.chat;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports Type CUSTOM for any body that is neither text nor image, so CMD never appears, and
 * conversationId returns the recipient even for a received one-to-one message, where the SDK's
 * message gives the sender.
 */
public class ChatMessage {
    public enum ChatType { Chat, GroupChat, ChatRoom }

    public enum Direct { SEND, RECEIVE }

    public enum Type { TXT, IMAGE, CMD, CUSTOM }

    private final String msgId;
    private final String from;
    private final String to;
    private final long msgTime;
    private final ChatType chatType;
    private final MessageBody body;
    private final Map<String, Object> ext = new HashMap<>();
    private Direct direct = Direct.RECEIVE;

    /** Built by the stand-in service when a message is posted. */
    ChatMessage(String msgId, String from, String to, long msgTime, ChatType chatType, MessageBody body, Map<String, Object> ext) {
        this.msgId = msgId;
        this.from = from;
        this.to = to;
        this.msgTime = msgTime;
        this.chatType = chatType;
        this.body = body;
        if (ext != null) this.ext.putAll(ext);
    }

    public String getMsgId() {
        return msgId;
    }

    public String getFrom() {
        return from;
    }

    public String getTo() {
        return to;
    }

    public long getMsgTime() {
        return msgTime;
    }

    public MessageBody getBody() {
        return body;
    }

    public Type getType() {
        if (body instanceof TextMessageBody) return Type.TXT;
        if (body instanceof ImageMessageBody) return Type.IMAGE;
        return Type.CUSTOM;
    }

    public ChatType getChatType() {
        return chatType;
    }

    public Direct direct() {
        return direct;
    }

    void setDirection(Direct direct) {
        this.direct = direct;
    }

    public String conversationId() {
        return to;
    }

    public Map<String, Object> ext() {
        return ext;
    }

    public String getStringAttribute(String attr, String defaultValue) {
        Object value = ext.get(attr);
        return value instanceof String ? (String) value : defaultValue;
    }
}
