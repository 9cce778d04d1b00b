package decoder;

/** Counts of input and output buffers the video renderer skipped or dropped. */
public final class FrameStats {
    public int skippedInputCount;
    public int skippedBufferCount;
    public int dropToKeyframeCount;
}
