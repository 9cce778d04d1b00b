/*
 * Deferred task whose target type depends on kind: 0 runs a Function0 through
 * OnceResult.runAction, 1 passes a OnceResult to onAuthTimeout, and any other kind attaches the
 * fragment of a WelririxLiveTabPlatformView. A target of the wrong type throws ClassCastException
 * in run.
 */
package com.welririx.live.flutter;

import kotlin.jvm.functions.Function0;

public final class ResultRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ResultRunnable(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                OnceResult.runAction((Function0) this.target);
                return;
            case 1:
                WelririxLiveSdkPlugin.onAuthTimeout((OnceResult) this.target);
                return;
            default:
                ((WelririxLiveTabPlatformView) this.target).attachFragment();
                return;
        }
    }
}
