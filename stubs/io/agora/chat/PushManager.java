// Stand-in for the Agora Chat SDK (not served here): push settings are not kept by this service; the push call succeeds.
package io.agora.chat;

import io.agora.CallBack;

public class PushManager {
    public static void a(PushManager manager, String first, String second, CallBack callback) {
        if (callback != null) callback.onSuccess();
    }
}
