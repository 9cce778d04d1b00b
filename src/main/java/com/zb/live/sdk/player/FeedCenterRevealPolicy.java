/*
 * Reveals the center feed video on either of two paths: an allowed player that is playing with a
 * play link, or awaited complete live playback with a prepared play link.
 */
package com.zb.live.sdk.player;

public final class FeedCenterRevealPolicy {

    public static final boolean shouldRevealCenterVideo(
            boolean allowVideoPlayback,
            boolean isPlaying,
            boolean playerHasPlayLink,
            boolean awaitingCompleteLivePlayback,
            boolean hasPreparedPlayLink) {
        return (allowVideoPlayback && isPlaying && playerHasPlayLink) || (awaitingCompleteLivePlayback && hasPreparedPlayLink);
    }
}
