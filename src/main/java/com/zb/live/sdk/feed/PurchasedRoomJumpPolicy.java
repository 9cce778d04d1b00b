/*
 * Stateless singleton rules for jumping to a purchased room from the feed: a bound on lookup pages
 * and a test for whether the jump needs fresh playback.
 */
package com.zb.live.sdk.feed;

import kotlin.ranges.RangesKt;

public final class PurchasedRoomJumpPolicy {

    public static final PurchasedRoomJumpPolicy INSTANCE = new PurchasedRoomJumpPolicy();
    public static final int MAX_LOOKUP_PAGES = 2;

    private PurchasedRoomJumpPolicy() {
    }

    public final int boundedLookupPages(int maxLookupPages) {
        // Clamps to 0..2, the same bound as MAX_LOOKUP_PAGES; for example 5 gives 2 and -1 gives
        // 0.
        return RangesKt.coerceIn(maxLookupPages, 0, 2);
    }

    public final boolean requiresFreshPlayback(
            FeedNavContext feedContext,
            boolean usesPlayerLease,
            int pageDistance,
            int candidatePagesUsed) {
        // True only in purchased-ticket context with a player lease, non-negative inputs and a gap
        // above one page. Distance 3 with 1 page used gives |1-3| = 2, so true, while 2 and 1 give
        // a gap of 1, so false.
        return feedContext == FeedNavContext.PURCHASED_TICKET
                && usesPlayerLease
                && pageDistance >= 0
                && candidatePagesUsed >= 0
                && Math.abs((long) candidatePagesUsed - pageDistance) > 1L;
    }
}
