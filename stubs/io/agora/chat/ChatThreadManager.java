// Stand-in for the Agora Chat SDK (not served here): threads are not kept by this service; the thread call reports an empty result.
package io.agora.chat;

import io.agora.ValueCallBack;
import java.util.List;

public class ChatThreadManager {
    public static void a(ChatThreadManager manager, List<?> ids, ValueCallBack<?> callback) {
        if (callback != null) callback.onSuccess(null);
    }
}
