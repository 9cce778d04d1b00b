package display.sync;

import java.util.Arrays;

/**
 * Matches frame durations against the first one. It is stable once more than 15 frames were seen
 * and none of the last 15 durations differed from the first by more than 1 ms.
 */
public final class FilterWindow {
    private static final int MATCH_LENGTH = 15;
    private static final long MAX_DIFFERENCE_NS = 1_000_000L;

    // Frames seen.
    public long lastFixed;
    // Whether each of the last 15 durations was an outlier, indexed by frame count modulo 15.
    public final boolean[] outlierFlags = new boolean[MATCH_LENGTH];
    // Matching durations and their sum.
    public long sampleCount;
    public long durationSumNs;
    private long firstTimeNs;
    private long firstDurationNs;
    private long lastTimeNs;
    private int outlierCount;

    public void addTimestamp(long timeNs) {
        if (lastFixed == 0) {
            firstTimeNs = timeNs;
        } else if (lastFixed == 1) {
            firstDurationNs = timeNs - firstTimeNs;
            durationSumNs = firstDurationNs;
            sampleCount = 1;
        } else {
            long durationNs = timeNs - lastTimeNs;
            int index = (int) (lastFixed % MATCH_LENGTH);
            if (Math.abs(durationNs - firstDurationNs) <= MAX_DIFFERENCE_NS) {
                sampleCount++;
                durationSumNs += durationNs;
                if (outlierFlags[index]) {
                    outlierFlags[index] = false;
                    outlierCount--;
                }
            } else if (!outlierFlags[index]) {
                outlierFlags[index] = true;
                outlierCount++;
            }
        }
        lastFixed++;
        lastTimeNs = timeNs;
    }

    public boolean isStable() {
        return lastFixed > MATCH_LENGTH && outlierCount == 0;
    }

    public void clear() {
        lastFixed = 0;
        sampleCount = 0;
        durationSumNs = 0;
        outlierCount = 0;
        Arrays.fill(outlierFlags, false);
    }
}
