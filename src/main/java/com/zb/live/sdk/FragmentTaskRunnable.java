/*
 * Deferred task that runs one of three static actions for a LiveContainerFragment, with kind fixed
 * at construction: a host tab swipe, attaching a feed controller, or closing through an activity.
 */
package com.zb.live.sdk;

import androidx.fragment.app.FragmentActivity;

import com.zb.live.sdk.feed.LiveFeedController;

/**
 * payload's type depends on kind: 0 a String, 1 a LiveFeedController, otherwise a FragmentActivity; a wrong
 * pairing throws ClassCastException in run.
 */
public final class FragmentTaskRunnable implements Runnable {
    public final LiveContainerFragment fragment;
    public final int kind;
    public final Object payload;

    public FragmentTaskRunnable(LiveContainerFragment fragment, Object payload, int kind) {
        this.kind = kind;
        this.fragment = fragment;
        this.payload = payload;
    }

    @Override
    public final void run() {
        // Kind 0 goes through HostTabSwipeDispatcher rather than LiveContainerFragment, and every
        // kind other than 0 and 1 closes.
        switch (this.kind) {
            case 0:
                HostTabSwipeDispatcher.dispatchHostTabSwipe(this.fragment, (String) this.payload);
                return;
            case 1:
                LiveContainerFragment.attachFeedController(this.fragment, (LiveFeedController) this.payload);
                return;
            default:
                LiveContainerFragment.onPerformClose(this.fragment, (FragmentActivity) this.payload);
                return;
        }
    }
}
