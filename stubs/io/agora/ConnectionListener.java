// Stand-in for the Agora Chat SDK (not served here): connection and token events of the client.
package io.agora;

import io.agora.chat.LoginExtensionInfo;

public interface ConnectionListener {
    void onConnected();

    void onDisconnected(int code);

    default void onTokenExpired() {
    }

    default void onTokenWillExpire() {
    }

    default void onLogout(int code) {
    }

    default void onLogout(int code, String reason) {
    }

    default void onLogout(int code, LoginExtensionInfo info) {
    }

    default void onOfflineMessageSyncStart() {
    }

    default void onOfflineMessageSyncFinish() {
    }
}
