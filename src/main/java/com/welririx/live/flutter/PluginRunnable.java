/*
 * Deferred task that calls one of two static plugin handlers when run. Kind 0 treats value as a
 * OnceResult and passes it to onInitTimeout. Any other kind posts value as an event HashMap.
 */
package com.welririx.live.flutter;

import java.util.HashMap;

public final class PluginRunnable implements Runnable {
    public final int kind;
    public final WelririxLiveSdkPlugin plugin;
    public final Object value;

    public PluginRunnable(WelririxLiveSdkPlugin plugin, Object value, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.value = value;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                WelririxLiveSdkPlugin.onInitTimeout(this.plugin, (OnceResult) this.value);
                return;
            default:
                WelririxLiveSdkPlugin.postEvent(this.plugin, (HashMap) this.value);
                return;
        }
    }
}
