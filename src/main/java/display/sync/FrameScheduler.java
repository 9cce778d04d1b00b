/*
 * Decides for each decoded frame whether to render it now, schedule it for a release time, drop or
 * skip it, or wait, and reports the choice as a small code from decideFrame. Along the way it
 * feeds presentation timestamps into the SyncClock's smoothing filter, predicts release times from
 * a running frame anchor and snaps them to the display's vsync grid. start and stop switch between
 * playing and idle and register or remove the display listener. setPlaybackSpeed resets the
 * filter, while setForcedSync and limitDrop change how the first frames are let through.
 */
package display.sync;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.SystemClock;

import common.Clock;
import common.Timestamps;
import decoder.FrameStats;

public final class FrameScheduler {
    // Marker for a time that has not been set.
    private static final long TIME_UNSET = -9223372036854775807L;

    /**
     * Selects the rule for rendering immediately (0 to 3 in decideFrame). limitDrop can only lower
     * it, and any other value makes decideFrame throw once that rule is consulted.
     */
    public int dropLevel;
    /**
     * Holds the positionUs of the first decideFrame call; while playback stays at that position,
     * frames are held back with code 5.
     */
    public long firstFrameTime;
    public final FrameRenderer renderer;
    /**
     * Last presentation time fed to the filter, so repeated calls for one frame update the filter
     * only once.
     */
    public long lastFrameTime;
    public float playbackSpeed;
    public boolean started;
    public long startRealtimeUs;
    public Clock clock;
    public final SyncClock syncClock;
    /**
     * Set by setForcedSync and cleared by stop; decideFrame only checks whether it is set.
     */
    public long syncDeadline;
    public boolean forcedSync;

    public FrameScheduler(Context context, FrameRenderer renderer) {
        this.renderer = renderer;
        syncClock = new SyncClock(context);
        dropLevel = 0;
        firstFrameTime = TIME_UNSET;
        lastFrameTime = TIME_UNSET;
        syncDeadline = TIME_UNSET;
        playbackSpeed = 1.0f;
        clock = Clock.SYSTEM;
    }

    /**
     * Returns 0 to render now, 1 to render later, 2 or 3 to drop or skip the frame,
     * 4 when frames were dropped up to a keyframe and 5 to try again later.
     */
    public final int decideFrame(long presentationTimeUs, long positionUs, long elapsedRealtimeUs, long streamStartPositionUs, boolean lastFrame, FrameTiming frameTiming) {
        frameTiming.presentationUs = TIME_UNSET;
        frameTiming.releaseTimeNs = TIME_UNSET;
        if (firstFrameTime == TIME_UNSET) {
            firstFrameTime = positionUs;
        }
        if (lastFrameTime != presentationTimeUs) {
            SyncClock syncClock = this.syncClock;
            long bestTimeline = syncClock.bestTimeline;
            // Adopts the anchor recorded at the end of the previous new frame: its frame count
            // becomes the origin and its release time becomes the base for prediction.
            if (bestTimeline != -1L) {
                syncClock.originSmooth = bestTimeline;
                syncClock.activeFrameUs = syncClock.originUs;
            }
            syncClock.vsyncCount++;
            long timeNs = presentationTimeUs * 1000L;
            SmoothingFilter smoothingFilter = syncClock.latencySmooth;
            smoothingFilter.frameRateWindow.addTimestamp(timeNs);
            if (smoothingFilter.frameRateWindow.isStable()) {
                smoothingFilter.candidatesStable = false;
            } else if (smoothingFilter.baselineTimeUs != TIME_UNSET) {
                // While a candidate window is being gathered, a newest sample flagged as an
                // outlier restarts it from the previous timestamp; with no candidate yet, a new
                // one is started from the previous timestamp.
                if (smoothingFilter.candidatesStable) {
                    FilterWindow mergedTimeline = smoothingFilter.mergedTimeline;
                    long count = mergedTimeline.lastFixed;
                    boolean lastWasOutlier;
                    if (count == 0L) {
                        lastWasOutlier = false;
                    } else {
                        // outlierFlags is a ring of 15 entries, and (lastFixed - 1) % 15 is the
                        // newest sample; for example, lastFixed 16 reads index 0.
                        lastWasOutlier = mergedTimeline.outlierFlags[(int) ((count - 1L) % 15L)];
                    }
                    if (lastWasOutlier) {
                        smoothingFilter.mergedTimeline.clear();
                        smoothingFilter.mergedTimeline.addTimestamp(smoothingFilter.baselineTimeUs);
                    }
                } else {
                    smoothingFilter.mergedTimeline.clear();
                    smoothingFilter.mergedTimeline.addTimestamp(smoothingFilter.baselineTimeUs);
                }
                smoothingFilter.candidatesStable = true;
                smoothingFilter.mergedTimeline.addTimestamp(timeNs);
            }
            // A candidate that stabilises replaces the main window, and the old main window is
            // reused as the next candidate buffer.
            if (smoothingFilter.candidatesStable && smoothingFilter.mergedTimeline.isStable()) {
                FilterWindow holder = smoothingFilter.frameRateWindow;
                smoothingFilter.frameRateWindow = smoothingFilter.mergedTimeline;
                smoothingFilter.mergedTimeline = holder;
                smoothingFilter.candidatesStable = false;
            }
            smoothingFilter.baselineTimeUs = timeNs;
            smoothingFilter.pendingTransitionCount = smoothingFilter.frameRateWindow.isStable() ? 0 : smoothingFilter.pendingTransitionCount + 1;
            syncClock.resetState();
            lastFrameTime = presentationTimeUs;
        }
        // Microseconds until the frame is due, scaled by speed: a presentation time of 1,100,000
        // and a position of 1,000,000 at speed 2.0 give 50,000.
        long frameTime = (long) ((double) (presentationTimeUs - positionUs) / playbackSpeed);
        // When started, subtracts the real time that has passed since elapsedRealtimeUs was taken,
        // so the value is measured from now.
        if (started) {
            clock.getClass();
            frameTime -= Timestamps.msToUs(SystemClock.elapsedRealtime()) - elapsedRealtimeUs;
        }
        frameTiming.presentationUs = frameTime;
        boolean renderNow;
        // Without a pending sync deadline, or when sync is forced, dropLevel picks whether to
        // render at once. Level 0 renders once started, 1 always renders, 2 renders once the
        // position reaches the stream start, and 3 renders when started, more than 30 ms late and
        // more than 100 ms after start.
        if (syncDeadline == TIME_UNSET || forcedSync) {
            switch (dropLevel) {
                case 0:
                    renderNow = started;
                    break;
                case 1:
                    renderNow = true;
                    break;
                case 2:
                    renderNow = positionUs >= streamStartPositionUs;
                    break;
                case 3:
                    clock.getClass();
                    long sinceStartUs = Timestamps.msToUs(SystemClock.elapsedRealtime()) - startRealtimeUs;
                    renderNow = started && frameTime < -30000L && sinceStartUs > 100000L;
                    break;
                default:
                    throw new IllegalStateException();
            }
        } else {
            renderNow = false;
        }
        if (renderNow) {
            return 0;
        }
        if (!started || positionUs == firstFrameTime) {
            return 5;
        }
        clock.getClass();
        long currentTimeNs = System.nanoTime();
        SyncClock syncClock = this.syncClock;
        // Release time from the early value: 20,000 us early at clock N gives N + 20,000,000 ns.
        long releaseTimeNs = frameTiming.presentationUs * 1000L + currentTimeNs;
        if (syncClock.originSmooth != -1L && syncClock.latencySmooth.frameRateWindow.isStable()) {
            SmoothingFilter smoothingFilter = syncClock.latencySmooth;
            long frameDurationNs;
            if (smoothingFilter.frameRateWindow.isStable()) {
                FilterWindow estimate = smoothingFilter.frameRateWindow;
                long sampleCount = estimate.sampleCount;
                frameDurationNs = sampleCount == 0L ? 0L : estimate.durationSumNs / sampleCount;
            } else {
                frameDurationNs = TIME_UNSET;
            }
            // Predicts the release from the anchor: for example, 3 frames after it with a
            // 16,666,666 ns average at speed 1 gives anchor + 50,000,000 ns. A prediction within
            // 20 ms replaces the raw time to smooth jitter; a larger gap clears the anchor so
            // prediction restarts.
            long adjustedTimeNs = syncClock.activeFrameUs + (long) ((syncClock.vsyncCount - syncClock.originSmooth) * frameDurationNs / syncClock.playbackSpeed);
            if (Math.abs(releaseTimeNs - adjustedTimeNs) <= 20000000L) {
                releaseTimeNs = adjustedTimeNs;
            } else {
                syncClock.vsyncCount = 0L;
                syncClock.originSmooth = -1L;
                syncClock.bestTimeline = -1L;
            }
        }
        // Records this frame's count and release time as the anchor that is read at the next new
        // frame.
        syncClock.bestTimeline = syncClock.vsyncCount;
        syncClock.originUs = releaseTimeNs;
        TimestampProcessor timestampProcessor = syncClock.displaySyncHelper;
        if (timestampProcessor != null && syncClock.trackedDelayUs != TIME_UNSET) {
            long lastSyncTimeUs = timestampProcessor.lastSyncTimeUs;
            if (lastSyncTimeUs != TIME_UNSET) {
                // Snap the release time to the closer of the surrounding vsyncs.
                long periodNs = syncClock.trackedDelayUs;
                // With lastSyncTimeUs 0, a period of 16,666,666 and a release of 40,000,000,
                // nextVsyncNs is first 33,333,332, then previous becomes 33,333,332 and next
                // becomes 49,999,998. The earlier vsync is 6,666,668 away against 9,999,998, so it
                // wins, and deltaT is then subtracted.
                long nextVsyncNs = (releaseTimeNs - lastSyncTimeUs) / periodNs * periodNs + lastSyncTimeUs;
                long previousVsyncNs;
                if (releaseTimeNs <= nextVsyncNs) {
                    previousVsyncNs = nextVsyncNs - periodNs;
                } else {
                    previousVsyncNs = nextVsyncNs;
                    nextVsyncNs = periodNs + nextVsyncNs;
                }
                releaseTimeNs = (nextVsyncNs - releaseTimeNs >= releaseTimeNs - previousVsyncNs ? previousVsyncNs : nextVsyncNs) - syncClock.deltaT;
            }
        }
        frameTiming.releaseTimeNs = releaseTimeNs;
        long earlyUs = frameTiming.presentationUs = (releaseTimeNs - currentTimeNs) / 1000L;
        boolean syncPending = this.syncDeadline != TIME_UNSET && !this.forcedSync;
        // When the frame is more than 500 ms late and is not the last frame, this tries skipping
        // input up to a keyframe. Only if something was skipped are the stats updated and 4
        // returned; otherwise the normal late check below applies.
        if (earlyUs < -500000L && !lastFrame) {
            FrameRenderer renderer = this.renderer;
            int skipFrames = renderer.sampleStream.skipFrames(positionUs - renderer.streamOffsetUs);
            if (skipFrames != 0) {
                // With a sync deadline pending, the skip counts as skipped input and skipped
                // buffers rather than as a drop-to-keyframe event.
                if (syncPending) {
                    FrameStats frameStats = renderer.frameStats;
                    frameStats.skippedInputCount += skipFrames;
                    frameStats.skippedBufferCount += renderer.pendingBufferCount;
                } else {
                    renderer.frameStats.dropToKeyframeCount++;
                    renderer.recordDroppedFrames(skipFrames, renderer.pendingBufferCount);
                }
                if (renderer.needsReset()) {
                    renderer.reset();
                }
                DropObserver dropObserver = renderer.dropObserver;
                if (dropObserver != null) {
                    dropObserver.notifyDropped(false);
                }
                return 4;
            }
        }
        long presentationUs = frameTiming.presentationUs;
        // Final verdict on the early value: for example, -40,000 drops the frame (2, or 3 with a
        // pending deadline), 60,000 waits (5), and 10,000 is scheduled for releaseTimeNs (1).
        if (presentationUs < -30000L && !lastFrame) {
            return syncPending ? 3 : 2;
        }
        if (presentationUs > 50000L) {
            return 5;
        }
        return 1;
    }

    public final void setForcedSync(boolean forced) {
        this.forcedSync = forced;
        this.clock.getClass();
        // The deadline is the elapsed-realtime clock in milliseconds plus 5000; forced=true makes
        // decideFrame ignore it.
        this.syncDeadline = SystemClock.elapsedRealtime() + 5000;
    }

    public final void limitDrop(int level) {
        this.dropLevel = Math.min(this.dropLevel, level);
    }

    public final void start() {
        this.started = true;
        this.clock.getClass();
        // Start time in microseconds, used by dropLevel 3 to require more than 100 ms of playback.
        this.startRealtimeUs = Timestamps.msToUs(SystemClock.elapsedRealtime());
        SyncClock syncClock = this.syncClock;
        syncClock.isSynced = true;
        syncClock.vsyncCount = 0L;
        syncClock.originSmooth = -1L;
        syncClock.bestTimeline = -1L;
        DisplayListenerAdapter displayListenerAdapter = syncClock.displayListener;
        if (displayListenerAdapter != null) {
            TimestampProcessor timestampProcessor = syncClock.displaySyncHelper;
            timestampProcessor.getClass();
            timestampProcessor.processorHandler.sendEmptyMessage(2);
            Handler handler = Timestamps.createHandler(null);
            DisplayManager displayManager = displayListenerAdapter.displayManager;
            displayManager.registerDisplayListener(displayListenerAdapter, handler);
            // Reads display 0 straight away rather than waiting for a change event, so the
            // SyncClock has display data before the first frame.
            SyncClock.onDisplay((SyncClock) displayListenerAdapter.target, displayManager.getDisplay(0));
        }
        syncClock.setRunning(false);
    }

    public final void stop() {
        this.started = false;
        this.syncDeadline = TIME_UNSET;
        SyncClock syncClock = this.syncClock;
        syncClock.isSynced = false;
        DisplayListenerAdapter displayListenerAdapter = syncClock.displayListener;
        if (displayListenerAdapter != null) {
            displayListenerAdapter.displayManager.unregisterDisplayListener(displayListenerAdapter);
            TimestampProcessor timestampProcessor = syncClock.displaySyncHelper;
            timestampProcessor.getClass();
            timestampProcessor.processorHandler.sendEmptyMessage(3);
        }
        syncClock.stopTracking();
    }

    public final void setPlaybackSpeed(float speed) {
        this.playbackSpeed = speed;
        SyncClock syncClock = this.syncClock;
        syncClock.playbackSpeed = speed;
        SmoothingFilter smoothingFilter = syncClock.latencySmooth;
        // Timestamps gathered at the old speed no longer describe frame spacing, so both windows
        // and the candidate state start over.
        smoothingFilter.frameRateWindow.clear();
        smoothingFilter.mergedTimeline.clear();
        smoothingFilter.candidatesStable = false;
        smoothingFilter.baselineTimeUs = TIME_UNSET;
        smoothingFilter.pendingTransitionCount = 0;
        syncClock.resetState();
    }
}
