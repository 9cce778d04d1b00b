package display.sync;

/** Source of encoded samples for the renderer. */
public interface SampleStream {
    /** Skips samples up to the keyframe before positionUs; returns how many were skipped. */
    int skipFrames(long positionUs);
}
