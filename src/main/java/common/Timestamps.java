package common;

import android.os.Handler;
import android.os.Looper;

public final class Timestamps {
    private Timestamps() {
    }

    /**
     * Converts milliseconds to microseconds, e.g. SystemClock.elapsedRealtime() to the microsecond
     * scale the frame scheduler compares it with.
     */
    public static long msToUs(long timeMs) {
        return timeMs * 1000L;
    }

    /** A handler on the calling thread's looper, or on the main looper when the thread has none. */
    public static Handler createHandler(Handler.Callback callback) {
        Looper looper = Looper.myLooper();
        return new Handler(looper != null ? looper : Looper.getMainLooper(), callback);
    }
}
