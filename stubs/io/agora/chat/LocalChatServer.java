// Stand-in for the Agora Chat service (not served here): the service side, in process. It checks
// tokens (the form the stub API server issues), keeps chat rooms with their members and messages,
// delivers each posted message to the listeners of every joined client, pages history, and expires
// tokens. SDK callbacks run on one "chat-sdk" thread, as a real client's do. The start console and
// the tests post messages and drop connections through the public methods.
package io.agora.chat;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class LocalChatServer {
    /** Result codes, as the client code reads them. */
    public static final int OK = 0, NOT_INITIALIZED = 1, NETWORK = 2, TOKEN_INVALID = 104, TOKEN_EXPIRED = 108,
            ALREADY_LOGGED_IN = 200, NOT_LOGGED_IN = 201;

    static final Object LOCK = new Object();
    private static final String SECRET = "stub-im-secret";
    private static final ScheduledExecutorService SDK = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "chat-sdk");
        thread.setDaemon(true);
        return thread;
    });
    private static final Map<String, Room> rooms = new LinkedHashMap<>();
    static final List<ChatClient> clients = new CopyOnWriteArrayList<>();
    private static long lastId;
    private static long lastTime;
    private static int failingJoins;
    private static int failingJoinCode;

    private static final class Room {
        final Set<ChatClient> members = new LinkedHashSet<>();
        final List<ChatMessage> messages = new ArrayList<>();
    }

    private LocalChatServer() {
    }

    static void post(Runnable task) {
        SDK.execute(task);
    }

    static ScheduledFuture<?> schedule(Runnable task, long delayMs) {
        return SDK.schedule(task, Math.max(0, delayMs), TimeUnit.MILLISECONDS);
    }

    // ---- tokens: im1.<base64url(userId)>.<expiresAtMillis>.<hex HMAC-SHA256(appKey|userId|expiresAt)>

    public static String issueToken(String appKey, String userId, long expiresAtMillis) {
        String user = Base64.getUrlEncoder().withoutPadding().encodeToString(userId.getBytes(StandardCharsets.UTF_8));
        return "im1." + user + "." + expiresAtMillis + "." + sign(appKey + "|" + userId + "|" + expiresAtMillis);
    }

    /** 0 when the token was issued for this app key and user and is still valid. */
    public static int checkToken(String appKey, String userId, String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 4 || !parts[0].equals("im1")) return TOKEN_INVALID;
        try {
            String user = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
            long expiresAt = Long.parseLong(parts[2]);
            if (!user.equals(userId) || !sign(appKey + "|" + userId + "|" + expiresAt).equals(parts[3])) return TOKEN_INVALID;
            return expiresAt > System.currentTimeMillis() ? OK : TOKEN_EXPIRED;
        } catch (IllegalArgumentException e) {
            return TOKEN_INVALID;
        }
    }

    static long expiresAt(String token) {
        return Long.parseLong(token.split("\\.")[2]);
    }

    private static String sign(String message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(message.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- rooms, called by the client under LOCK

    static int join(ChatClient client, String roomId) {
        if (client.currentUser == null || !client.connected) return NOT_LOGGED_IN;
        if (failingJoins > 0) {
            failingJoins--;
            return failingJoinCode;
        }
        rooms.computeIfAbsent(roomId, id -> new Room()).members.add(client);
        return OK;
    }

    static void leave(ChatClient client, String roomId) {
        Room room = rooms.get(roomId);
        if (room != null) room.members.remove(client);
    }

    static void leaveAll(ChatClient client) {
        for (Room room : rooms.values()) room.members.remove(client);
    }

    /** Newest first, skipping the `cursor` newest ones; the next cursor is "" at the oldest. */
    static CursorResult<ChatMessage> history(String roomId, int pageSize, String cursor) {
        Room room = rooms.get(roomId);
        List<ChatMessage> all = room == null ? Collections.emptyList() : room.messages;
        int skip = cursor == null || cursor.isEmpty() ? 0 : Integer.parseInt(cursor);
        List<ChatMessage> page = new ArrayList<>();
        for (int i = all.size() - 1 - skip; i >= 0 && page.size() < pageSize; i--) page.add(all.get(i));
        int next = skip + page.size();
        return new CursorResult<>(page, next < all.size() ? String.valueOf(next) : "");
    }

    // ---- the service side

    /** Posts a text message into a room as fromUserId. */
    public static ChatMessage postText(String roomId, String fromUserId, String text) {
        return postToRoom(roomId, fromUserId, new TextMessageBody(text), null);
    }

    /** Posts a custom event (params such as "payload", a JSON string) into a room as fromUserId. */
    public static ChatMessage postCustom(String roomId, String fromUserId, String event, Map<String, String> params) {
        CustomMessageBody body = new CustomMessageBody(event);
        body.setParams(params);
        return postToRoom(roomId, fromUserId, body, null);
    }

    /** Stores the message in the room and delivers it to every other joined client. */
    public static ChatMessage postToRoom(String roomId, String fromUserId, MessageBody body, Map<String, Object> ext) {
        ChatMessage message;
        List<ChatClient> receivers = new ArrayList<>();
        synchronized (LOCK) {
            message = newMessage(fromUserId, roomId, ChatMessage.ChatType.ChatRoom, body, ext);
            Room room = rooms.computeIfAbsent(roomId, id -> new Room());
            room.messages.add(message);
            for (ChatClient member : room.members) if (!fromUserId.equals(member.currentUser)) receivers.add(member);
        }
        deliver(receivers, message);
        return message;
    }

    /** A private message: a one-to-one Chat message addressed to toUserId, delivered to that user's clients. */
    public static ChatMessage postPrivate(String fromUserId, String toUserId, MessageBody body, Map<String, Object> ext) {
        ChatMessage message;
        List<ChatClient> receivers = new ArrayList<>();
        synchronized (LOCK) {
            message = newMessage(fromUserId, toUserId, ChatMessage.ChatType.Chat, body, ext);
            for (ChatClient client : clients) if (toUserId.equals(client.currentUser) && client.connected) receivers.add(client);
        }
        deliver(receivers, message);
        return message;
    }

    private static ChatMessage newMessage(String from, String to, ChatMessage.ChatType type, MessageBody body, Map<String, Object> ext) {
        lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
        return new ChatMessage("msg-" + (++lastId), from, to, lastTime, type, body, ext);
    }

    private static void deliver(List<ChatClient> receivers, ChatMessage message) {
        post(() -> {
            for (ChatClient client : receivers) {
                for (io.agora.MessageListener listener : client.chatManager().listeners) {
                    listener.onMessageReceived(new ArrayList<>(Collections.singletonList(message)));
                }
            }
        });
    }

    public static List<String> members(String roomId) {
        List<String> users = new ArrayList<>();
        synchronized (LOCK) {
            Room room = rooms.get(roomId);
            if (room != null) for (ChatClient client : room.members) users.add(client.currentUser);
        }
        return users;
    }

    /** Removes a user from a room; reason 2 means "offline". */
    public static void removeFromRoom(String roomId, String userId, int reason) {
        List<ChatClient> removed = new ArrayList<>();
        synchronized (LOCK) {
            Room room = rooms.get(roomId);
            if (room != null) for (ChatClient client : new ArrayList<>(room.members)) {
                if (userId.equals(client.currentUser)) {
                    room.members.remove(client);
                    removed.add(client);
                }
            }
        }
        post(() -> {
            for (ChatClient client : removed) {
                for (io.agora.ChatRoomChangeListener listener : client.chatroomManager().listeners) {
                    listener.onRemovedFromChatRoom(reason, roomId, roomId, userId);
                }
            }
        });
    }

    public static void destroyRoom(String roomId) {
        Room room;
        synchronized (LOCK) {
            room = rooms.remove(roomId);
        }
        if (room == null) return;
        post(() -> {
            for (ChatClient client : room.members) {
                for (io.agora.ChatRoomChangeListener listener : client.chatroomManager().listeners) {
                    listener.onChatRoomDestroyed(roomId, roomId);
                }
            }
        });
    }

    /** The network drops: every connected client leaves its rooms, and reconnects after the delay. */
    public static void dropConnections(long reconnectAfterMs) {
        for (ChatClient client : clients) {
            synchronized (LOCK) {
                if (!client.connected) continue;
                client.connected = false;
                leaveAll(client);
            }
            post(() -> {
                for (io.agora.ConnectionListener listener : client.connectionListeners) listener.onDisconnected(NETWORK);
            });
            schedule(client::reconnect, reconnectAfterMs);
        }
    }

    /** The next `count` joins fail with `code`. */
    public static void failNextJoins(int count, int code) {
        synchronized (LOCK) {
            failingJoins = count;
            failingJoinCode = code;
        }
    }

    /** Waits until the callbacks queued so far have run. */
    public static void awaitIdle() {
        try {
            SDK.submit(() -> { }).get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Forgets every room, message, login and listener (between tests). */
    public static void reset() {
        synchronized (LOCK) {
            rooms.clear();
            failingJoins = 0;
            for (ChatClient client : clients) client.clear();
        }
    }
}
