/*
 * Deferred page notification for a LiveContainerFragment, with two constructors that differ only
 * in argument order, and that order picks the handler. (fragment, page, roomVisible) sets kind 1
 * and later runs dispatchPageRendered. (fragment, roomVisible, page) sets kind 0 and runs
 * handlePageSelected.
 */
package com.zb.live.sdk;

public final class DelayedRunnable implements Runnable {
    public final LiveContainerFragment fragment;
    public final int kind;
    public final boolean roomVisible;
    public final String page;

    public DelayedRunnable(LiveContainerFragment fragment, String page, boolean roomVisible) {
        this.kind = 1;
        this.fragment = fragment;
        this.page = page;
        this.roomVisible = roomVisible;
    }

    @Override
    public final void run() {
        // kind is fixed at 0 or 1 by the constructors, so the default branch only ever sees 1.
        switch (this.kind) {
            case 0:
                PageSelectedHandler.handlePageSelected(this.fragment, this.page, this.roomVisible);
                return;
            default:
                LiveContainerFragment.dispatchPageRendered(this.fragment, this.page, this.roomVisible);
                return;
        }
    }

    public DelayedRunnable(LiveContainerFragment fragment, boolean roomVisible, String page) {
        this.kind = 0;
        this.fragment = fragment;
        this.roomVisible = roomVisible;
        this.page = page;
    }
}
