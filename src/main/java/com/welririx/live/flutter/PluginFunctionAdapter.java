package com.welririx.live.flutter;

import kotlin.jvm.functions.Function2;

/**
 * Bridges a two-argument callback to one plugin handler chosen by kind.
 */
public final class PluginFunctionAdapter implements Function2<Object, Object, Object> {
    public final int kind;
    public final WelririxLiveSdkPlugin plugin;
    public final Runnable runnable;
    public final OnceResult result;

    public PluginFunctionAdapter(WelririxLiveSdkPlugin plugin, Runnable runnable, OnceResult result, int i) {
        this.kind = i;
        this.plugin = plugin;
        this.runnable = runnable;
        this.result = result;
    }

    @Override
    public final Object invoke(Object p0, Object p1) {
        int i = this.kind;
        // p0 must be a Boolean and p1 a String; a null p0 throws when unboxed.
        boolean valueOf = ((Boolean) p0).booleanValue();
        String str = (String) p1;
        // Kind 0 needs a ResultRunnable and any other kind a PluginRunnable, or the cast throws.
        switch (i) {
            case 0:
                ResultRunnable resultRunnable = (ResultRunnable) this.runnable;
                return WelririxLiveSdkPlugin.onEnsureAuthProbed(this.plugin, (ResultRunnable) resultRunnable, this.result, valueOf, str);
            default:
                PluginRunnable pluginRunnable = (PluginRunnable) this.runnable;
                return WelririxLiveSdkPlugin.onInitProbeResult(this.plugin, (PluginRunnable) pluginRunnable, this.result, valueOf, str);
        }
    }
}
