package display.sync;

/**
 * Frame-rate estimate: a main window and a candidate window that replaces it once stable.
 * FrameScheduler drives both.
 */
public final class SmoothingFilter {
    public FilterWindow frameRateWindow = new FilterWindow();
    public FilterWindow mergedTimeline = new FilterWindow();
    public boolean candidatesStable;
    // Time of the previous frame in nanoseconds, or unset.
    public long baselineTimeUs = -9223372036854775807L;
    public int pendingTransitionCount;
}
