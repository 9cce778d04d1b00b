package display.sync;

/** Output of FrameScheduler.decideFrame: the early time in microseconds and the release time. */
public final class FrameTiming {
    public long presentationUs;
    public long releaseTimeNs;
}
