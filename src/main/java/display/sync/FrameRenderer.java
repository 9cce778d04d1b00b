package display.sync;

import decoder.FrameStats;

/** The video renderer side the frame scheduler reports drops to. */
public final class FrameRenderer {
    public final SampleStream sampleStream;
    public long streamOffsetUs;
    public final FrameStats frameStats = new FrameStats();
    // Buffers queued in the decoder and not yet output.
    public int pendingBufferCount;
    public DropObserver dropObserver;
    public int droppedFrameCount;

    public FrameRenderer(SampleStream sampleStream) {
        this.sampleStream = sampleStream;
    }

    /** Counts the skipped input samples and the buffers still in the decoder as dropped frames. */
    public void recordDroppedFrames(int droppedInputCount, int pendingBufferCount) {
        droppedFrameCount += droppedInputCount + pendingBufferCount;
    }

    /** True while the decoder holds buffers that a skip to the keyframe made stale. */
    public boolean needsReset() {
        return pendingBufferCount > 0;
    }

    /** Flushes the decoder: its pending buffers are discarded. */
    public void reset() {
        pendingBufferCount = 0;
    }
}
