package com.zb.live.sdk;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

/**
 * Routes a WebView value by kind; kinds 0 and 1 need a LiveContainerFragment target, any other a
 * Function1.
 */
public final class FragmentValueCallback implements ValueCallback {
    public final int kind;
    public final Object target;

    public FragmentValueCallback(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onReceiveValue(Object obj) {
        switch (this.kind) {
            case 0:
                // obj must be a String or null, or the cast throws.
                LiveContainerFragment.onBackResultReceived((LiveContainerFragment) this.target, (String) obj);
                return;
            case 1:
                LiveContainerFragment.onStandaloneBackResult((LiveContainerFragment) this.target, (String) obj);
                return;
            default:
                Function1 function1 = (Function1) this.target;
                LiveContainerFragmentSetupWebView2.notifyReady((String) obj, function1);
                return;
        }
    }
}
