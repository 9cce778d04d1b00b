/*
 * Detects stale animation results. Call capture before starting, call invalidate to void every
 * earlier capture, then commit only if canCommit still matches.
 */
package com.zb.live.sdk.feed;

public final class AnimationCommitGuard {

    private int generation;

    public final int capture() {
        return this.generation;
    }

    public final void invalidate() {
        this.generation++;
    }

    /**
     * False when cancelled even if the generation matches; otherwise true only if no invalidate
     * ran between capture and this call.
     */
    public final boolean canCommit(int capturedGeneration, boolean cancelled) {
        if (cancelled) {
            return false;
        }
        return capturedGeneration == this.generation;
    }
}
