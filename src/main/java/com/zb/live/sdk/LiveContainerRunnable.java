/*
 * Deferred task holding only a fragment and a kind, which picks one of three static
 * LiveContainerFragment handlers at run time. Kind 0 calls onRecoverSurfaceAfterWindowMove, 1
 * calls onBackDispatched, and any other value calls onStandaloneBackClose.
 */
package com.zb.live.sdk;

public final class LiveContainerRunnable implements Runnable {
    public final LiveContainerFragment fragment;
    public final int kind;

    public LiveContainerRunnable(LiveContainerFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                LiveContainerFragment.onRecoverSurfaceAfterWindowMove(this.fragment);
                return;
            case 1:
                LiveContainerFragment.onBackDispatched(this.fragment);
                return;
            default:
                LiveContainerFragment.onStandaloneBackClose(this.fragment);
                return;
        }
    }
}
