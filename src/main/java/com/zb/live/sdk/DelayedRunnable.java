package com.zb.live.sdk;

public final class DelayedRunnable implements Runnable {
    public final LiveContainerFragment fragment;
    public final int kind;
    public final boolean enabled;
    public final String url;

    /**
     * Argument order picks the kind: String then boolean gives kind 1, the page-rendered dispatch.
     */
    public DelayedRunnable(LiveContainerFragment liveContainerFragment, String str, boolean z) {
        this.kind = 1;
        this.fragment = liveContainerFragment;
        this.url = str;
        this.enabled = z;
    }

    @Override
    public final void run() {
        // Only the two constructors set kind, so it is always 0 or 1.
        switch (this.kind) {
            case 0:
                PageSelectedHandler.handlePageSelected(this.fragment, this.url, this.enabled);
                return;
            default:
                LiveContainerFragment.dispatchPageRendered(this.fragment, this.url, this.enabled);
                return;
        }
    }

    /**
     * boolean then String gives kind 0, the page-selected handler.
     */
    public DelayedRunnable(LiveContainerFragment liveContainerFragment, boolean z, String str) {
        this.kind = 0;
        this.fragment = liveContainerFragment;
        this.enabled = z;
        this.url = str;
    }
}
