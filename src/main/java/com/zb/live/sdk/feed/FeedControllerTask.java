/*
 * Runnable bound to one LiveFeedController that runs a single controller step chosen by kind.
 */
package com.zb.live.sdk.feed;

public final class FeedControllerTask implements Runnable {

    public final int kind;
    public final LiveFeedController controller;

    public FeedControllerTask(LiveFeedController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override
    public final void run() {
        // Kind 0 calls onFeedTabResumed; any other value, not only 1, calls
        // ensurePagerVisibleForEnter.
        switch (this.kind) {
            case 0:
                this.controller.onFeedTabResumed();
                return;
            default:
                this.controller.ensurePagerVisibleForEnter();
                return;
        }
    }
}
