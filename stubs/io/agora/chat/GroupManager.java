// Stand-in for the Agora Chat SDK (not served here): groups are not kept by this service; the group call reports an empty result.
package io.agora.chat;

import io.agora.ValueCallBack;

public class GroupManager {
    public static void b(GroupManager manager, ValueCallBack<?> callback, String first, String second) {
        if (callback != null) callback.onSuccess(null);
    }
}
