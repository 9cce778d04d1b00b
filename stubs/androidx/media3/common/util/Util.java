// Stand-in for media3's Util (media3 is not served here): SDK_INT, the device description,
// areEqual(x, y) Objects.equals, msToUs(ms) milliseconds to microseconds.
package androidx.media3.common.util;

import android.os.Build;
import androidx.media3.common.C;
import java.util.Objects;

public final class Util {
    public static final int SDK_INT = Build.VERSION.SDK_INT;
    public static final String DEVICE_DEBUG_INFO = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + SDK_INT;

    public static boolean areEqual(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static long msToUs(long timeMs) {
        return timeMs == C.TIME_UNSET || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
