package com.zb.live.sdk.feed;

public final class FeedIdlePreloadPolicy {

    public static final boolean shouldRunIdlePreload(boolean pagerDragging, int idlePage, int selectedPage, boolean generationCurrent) {
        // Preload runs only while the pager is still.
        return !pagerDragging && generationCurrent && idlePage == selectedPage;
    }
}
