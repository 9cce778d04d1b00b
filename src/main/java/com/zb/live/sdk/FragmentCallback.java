package com.zb.live.sdk;

import insets.InsetsCompat;
import insets.InsetsListener;

import android.net.Uri;
import android.view.View;

/**
 * One object serves as both value listener and insets listener; only the value path uses kind.
 */
public final class FragmentCallback implements callbacks.ValueListener, InsetsListener {
    public final LiveContainerFragment fragment;
    public final int kind;

    public FragmentCallback(LiveContainerFragment liveContainerFragment, int i) {
        this.kind = i;
        this.fragment = liveContainerFragment;
    }

    @Override
    public void onValueReceived(Object obj) {
        // Kind 0 expects a Uri; any other kind expects a Boolean result.
        switch (this.kind) {
            case 0:
                LiveContainerFragment.onImagePicked(this.fragment, (Uri) obj);
                return;
            default:
                LiveContainerFragment.onMediaPermissionResult(this.fragment, (Boolean) obj);
                return;
        }
    }

    @Override
    public InsetsCompat onApplyWindowInsets(View view, InsetsCompat insetsCompat) {
        return LiveContainerFragment.onKeyboardInsetsApplied(this.fragment, view, insetsCompat);
    }
}
