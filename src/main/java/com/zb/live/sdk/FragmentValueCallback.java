/*
 * Receives a WebView ValueCallback value and forwards it by kind. Kinds 0 and 1 treat target as
 * the LiveContainerFragment and pass the value to its two back-result handlers. Any other kind
 * treats target as a Function1 and passes both to SpaRenderedCheck.notifyReady.
 */
package com.zb.live.sdk;

import android.webkit.ValueCallback;

import kotlin.jvm.functions.Function1;

public final class FragmentValueCallback implements ValueCallback {
    public final int kind;
    public final Object target;

    public FragmentValueCallback(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceiveValue(Object value) {
        switch (this.kind) {
            case 0:
                // value must be a String or null, or the cast throws.
                LiveContainerFragment.onBackResultReceived((LiveContainerFragment) this.target, (String) value);
                return;
            case 1:
                LiveContainerFragment.onStandaloneBackResult((LiveContainerFragment) this.target, (String) value);
                return;
            default:
                SpaRenderedCheck.notifyReady((String) value, (Function1) this.target);
                return;
        }
    }
}
