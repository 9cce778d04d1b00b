package display.sync;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Choreographer;

/**
 * Samples vsync times on its own thread through Choreographer while at least one observer is
 * registered. Message 1 sets up the Choreographer, 2 adds an observer and 3 removes one.
 */
public final class TimestampProcessor implements Choreographer.FrameCallback, Handler.Callback {
    private static final long TIME_UNSET = -9223372036854775807L;

    // One sampler serves every SyncClock.
    static final TimestampProcessor INSTANCE = new TimestampProcessor();

    // Last sampled vsync time, in nanoseconds, or unset while nobody observes.
    public volatile long lastSyncTimeUs = TIME_UNSET;
    public final Handler processorHandler;
    private Choreographer choreographer;
    private int observerCount;

    private TimestampProcessor() {
        HandlerThread thread = new HandlerThread("FrameReleaseChoreographer");
        thread.start();
        processorHandler = new Handler(thread.getLooper(), this);
        processorHandler.sendEmptyMessage(1);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        lastSyncTimeUs = frameTimeNanos;
        // Resamples every 500 ms rather than every frame.
        choreographer.postFrameCallbackDelayed(this, 500);
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 1:
                try {
                    choreographer = Choreographer.getInstance();
                } catch (RuntimeException e) {
                    // No Choreographer on this platform: vsync times stay unset and no snapping happens.
                }
                return true;
            case 2:
                if (++observerCount == 1 && choreographer != null) {
                    choreographer.postFrameCallback(this);
                }
                return true;
            case 3:
                if (--observerCount == 0 && choreographer != null) {
                    choreographer.removeFrameCallback(this);
                    lastSyncTimeUs = TIME_UNSET;
                }
                return true;
            default:
                return false;
        }
    }
}
