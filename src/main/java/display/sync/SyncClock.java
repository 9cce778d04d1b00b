package display.sync;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Release-time state of the frame scheduler: the frame-rate estimate, the vsync anchor (frame
 * index and release time of an earlier frame) and the default display's vsync period.
 */
public final class SyncClock {
    private static final long TIME_UNSET = -9223372036854775807L;

    public final SmoothingFilter latencySmooth = new SmoothingFilter();
    // Null when the display service is unavailable; then no vsync snapping happens.
    public final DisplayListenerAdapter displayListener;
    public final TimestampProcessor displaySyncHelper;
    public boolean isSynced;
    public float playbackSpeed = 1.0f;
    // Index of the frame counted so far, and the anchor candidate and anchor frame indexes (-1 none).
    public long vsyncCount;
    public long bestTimeline = -1L;
    public long originSmooth = -1L;
    // Release times in nanoseconds of the anchor candidate and of the anchor.
    public long originUs;
    public long activeFrameUs;
    // Vsync period of the default display, and how far ahead of a vsync frames are released (ns).
    public long trackedDelayUs = TIME_UNSET;
    public long deltaT = TIME_UNSET;

    public SyncClock(Context context) {
        DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        displayListener = displayManager == null ? null : new DisplayListenerAdapter(this, displayManager, 0);
        displaySyncHelper = displayListener == null ? null : TimestampProcessor.INSTANCE;
    }

    /** Called after each new frame and speed change; with no output surface there is no frame rate to pass on. */
    public void resetState() {
    }

    /** Called on start; with no output surface there is no playback frame rate to pass on. */
    public void setRunning(boolean forceUpdate) {
    }

    /** Called on stop; with no output surface there is no frame rate to clear. */
    public void stopTracking() {
    }

    /** Takes the vsync period from the display's refresh rate; releases go 80% of a period early. */
    public static void onDisplay(SyncClock syncClock, Display display) {
        if (display != null) {
            syncClock.trackedDelayUs = (long) (1.0E9d / display.getRefreshRate());
            syncClock.deltaT = syncClock.trackedDelayUs * 80 / 100;
        } else {
            syncClock.trackedDelayUs = TIME_UNSET;
            syncClock.deltaT = TIME_UNSET;
        }
    }
}
