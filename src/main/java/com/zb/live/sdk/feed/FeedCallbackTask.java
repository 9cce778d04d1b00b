/*
 * Runnable that holds a target, a payload and a flag, and dispatches on kind when run. The first
 * constructor wraps a LiveFeedController and a live ID: kind 0 goes to setGlobalLiveAccess and
 * kind 1 to setRoomLiveAccess. The second constructor always sets kind 2 and forwards a
 * ChatManager, flag and CallBack to ChatManager.j.
 */
package com.zb.live.sdk.feed;

import io.agora.CallBack;
import io.agora.chat.ChatManager;

public final class FeedCallbackTask implements Runnable {

    public final int kind;
    public final Object target;
    public final Object payload;
    public final boolean flag;

    /**
     * innerClassID must be 0 or 1, since any other value falls to the default branch, which casts
     * target to ChatManager.
     */
    public FeedCallbackTask(LiveFeedController controller, String globalLiveID, boolean enabled, int innerClassID) {
        this.kind = innerClassID;
        this.target = controller;
        this.payload = globalLiveID;
        this.flag = enabled;
    }

    public FeedCallbackTask(ChatManager manager, boolean flag, CallBack callBack) {
        this.kind = 2;
        this.target = manager;
        this.flag = flag;
        this.payload = callBack;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((LiveFeedController) this.target).setGlobalLiveAccess((String) this.payload, this.flag);
                return;
            case 1:
                ((LiveFeedController) this.target).setRoomLiveAccess((String) this.payload, this.flag);
                return;
            default:
                ChatManager.j((ChatManager) this.target, this.flag, (CallBack) this.payload);
                return;
        }
    }
}
