// Stand-in for the Agora Chat SDK (not served here): the client. Login and renewal check the
// token with LocalChatServer; a token warns when a fifth of its life is left and, at its end,
// disconnects the client until a renewal brings it back.
package io.agora.chat;

import android.content.Context;
import io.agora.CallBack;
import io.agora.ConnectionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;

/**
 * Keeps login, token and connection state in process and checks tokens with LocalChatServer, where
 * the Agora Chat SDK's client talks to its servers. Login, renewal and joins run through
 * LocalChatServer.post, change state under LocalChatServer.LOCK, then call listeners after leaving
 * the lock.
 */
public class ChatClient {
    private static final ChatClient INSTANCE = new ChatClient();

    final List<ConnectionListener> connectionListeners = new CopyOnWriteArrayList<>();
    private final ChatManager chatManager = new ChatManager();
    private final ChatRoomManager chatRoomManager = new ChatRoomManager(this);
    volatile String appKey;
    volatile String currentUser;
    volatile boolean connected;
    private volatile String token;
    private volatile boolean loggedInBefore;
    private ScheduledFuture<?> willExpire;
    private ScheduledFuture<?> expired;

    private ChatClient() {
        LocalChatServer.clients.add(this);
    }

    public static ChatClient getInstance() {
        return INSTANCE;
    }

    /**
     * Only the app key is kept; other options such as autoLogin have no effect in this stub.
     */
    public void init(Context context, ChatOptions options) {
        appKey = options.getAppKey();
    }

    /**
     * Ignores the flag, whereas the SDK turns its debug logging on or off.
     */
    public void setDebugMode(boolean debug) {
    }

    public void loginWithToken(String userId, String token, CallBack callback) {
        LocalChatServer.post(() -> {
            int code;
            synchronized (LocalChatServer.LOCK) {
                if (appKey == null) code = LocalChatServer.NOT_INITIALIZED;
                else if (currentUser != null) code = LocalChatServer.ALREADY_LOGGED_IN;
                else code = LocalChatServer.checkToken(appKey, userId, token);
                if (code == LocalChatServer.OK) {
                    currentUser = userId;
                    connected = true;
                    loggedInBefore = true;
                    setToken(token);
                }
            }
            if (code != LocalChatServer.OK) {
                callback.onError(code, "login failed");
                return;
            }
            callback.onSuccess();
            for (ConnectionListener listener : connectionListeners) listener.onConnected();
        });
    }

    public int logout(boolean unbindToken) {
        synchronized (LocalChatServer.LOCK) {
            LocalChatServer.leaveAll(this);
            currentUser = null;
            connected = false;
            setToken(null);
        }
        return 0;
    }

    public void renewToken(String token, CallBack callback) {
        LocalChatServer.post(() -> {
            int code;
            boolean reconnected = false;
            synchronized (LocalChatServer.LOCK) {
                code = currentUser == null ? LocalChatServer.NOT_LOGGED_IN : LocalChatServer.checkToken(appKey, currentUser, token);
                if (code == LocalChatServer.OK) {
                    setToken(token);
                    reconnected = !connected;
                    connected = true;
                }
            }
            if (code != LocalChatServer.OK) {
                callback.onError(code, "renew failed");
                return;
            }
            callback.onSuccess();
            if (reconnected) for (ConnectionListener listener : connectionListeners) listener.onConnected();
        });
    }

    /** Back after a dropped connection, if still logged in with a valid token. */
    void reconnect() {
        synchronized (LocalChatServer.LOCK) {
            if (connected || currentUser == null || token == null || LocalChatServer.checkToken(appKey, currentUser, token) != 0) return;
            connected = true;
        }
        for (ConnectionListener listener : connectionListeners) listener.onConnected();
    }

    /** Called under LOCK: replaces the token and its expiry timers. */
    private void setToken(String next) {
        token = next;
        if (willExpire != null) willExpire.cancel(false);
        if (expired != null) expired.cancel(false);
        willExpire = null;
        expired = null;
        if (next == null) return;
        long left = LocalChatServer.expiresAt(next) - System.currentTimeMillis();
        willExpire = LocalChatServer.schedule(() -> {
            if (!next.equals(token)) return;
            for (ConnectionListener listener : connectionListeners) listener.onTokenWillExpire();
        }, left - left / 5);
        expired = LocalChatServer.schedule(() -> {
            synchronized (LocalChatServer.LOCK) {
                if (!next.equals(token)) return;
                connected = false;
                LocalChatServer.leaveAll(this);
            }
            for (ConnectionListener listener : connectionListeners) listener.onTokenExpired();
        }, left);
    }

    /** Called under LOCK by LocalChatServer.reset; init, being once per process, stays. */
    void clear() {
        LocalChatServer.leaveAll(this);
        currentUser = null;
        connected = false;
        loggedInBefore = false;
        setToken(null);
        connectionListeners.clear();
        chatManager.listeners.clear();
        chatRoomManager.listeners.clear();
    }

    public String getCurrentUser() {
        return currentUser;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isLoggedInBefore() {
        return loggedInBefore;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (!connectionListeners.contains(listener)) connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public ChatManager chatManager() {
        return chatManager;
    }

    public ChatRoomManager chatroomManager() {
        return chatRoomManager;
    }

    /** A client call of the gift module; nothing for it is kept here, so it succeeds. */
    public static void a(ChatClient client, String value, CallBack callback) {
        if (callback != null) callback.onSuccess();
    }
}
