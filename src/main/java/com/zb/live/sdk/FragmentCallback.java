/*
 * Routes activity results and window-inset changes to static LiveContainerFragment handlers. As an
 * activity-result callback, kind 0 expects a Uri for onImagePicked and any other kind a Boolean
 * for onMediaPermissionResult. Inset changes go to onKeyboardInsetsApplied whatever the kind, and
 * the insets it returns are passed on.
 */
package com.zb.live.sdk;

import android.net.Uri;
import android.view.View;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class FragmentCallback implements ActivityResultCallback, OnApplyWindowInsetsListener {
    public final LiveContainerFragment fragment;
    public final int kind;

    public FragmentCallback(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (this.kind) {
            case 0:
                LiveContainerFragment.onImagePicked(this.fragment, (Uri) result);
                return;
            default:
                // A null result passes through as null, since a cast to Boolean does not unbox.
                LiveContainerFragment.onMediaPermissionResult(this.fragment, (Boolean) result);
                return;
        }
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return LiveContainerFragment.onKeyboardInsetsApplied(this.fragment, view, insets);
    }
}
