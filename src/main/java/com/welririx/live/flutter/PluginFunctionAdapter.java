/*
 * Adapts a two-argument callback of (Boolean ok, String message) into one of two static probe
 * handlers on the plugin, chosen by kind. Kind 0 calls onEnsureAuthProbed and needs runnable to be
 * a ResultRunnable. Any other kind calls onInitProbeResult and needs a PluginRunnable, or the cast
 * throws ClassCastException.
 */
package com.welririx.live.flutter;

import kotlin.jvm.functions.Function2;

public final class PluginFunctionAdapter implements Function2<Object, Object, Object> {
    public final int kind;
    public final WelririxLiveSdkPlugin plugin;
    public final Runnable runnable;
    public final OnceResult result;

    public PluginFunctionAdapter(WelririxLiveSdkPlugin plugin, Runnable runnable, OnceResult result, int kind) {
        this.kind = kind;
        this.plugin = plugin;
        this.runnable = runnable;
        this.result = result;
    }

    @Override
    public final Object invoke(Object ok, Object message) {
        // ok must be a Boolean and message a String; a null ok throws when unboxed.
        boolean okValue = ((Boolean) ok).booleanValue();
        String messageText = (String) message;
        switch (this.kind) {
            case 0:
                return WelririxLiveSdkPlugin.onEnsureAuthProbed(this.plugin, (ResultRunnable) this.runnable, this.result, okValue, messageText);
            default:
                return WelririxLiveSdkPlugin.onInitProbeResult(this.plugin, (PluginRunnable) this.runnable, this.result, okValue, messageText);
        }
    }
}
