package com.zb.live.sdk.feed;

public final class FeedIdlePreloadPolicyKt {

    public static final boolean shouldRunIdlePreload(boolean pagerDragging, int idlePage, int selectedPage, boolean playerStable) {
        // pagerDragging ^ true is plain negation, so preload runs only while the pager is still.
        return (pagerDragging ^ true) && playerStable && idlePage == selectedPage;
    }
}
