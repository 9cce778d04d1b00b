// Stand-in for media3's Util (obfuscated name; media3 is not served here): a is SDK_INT, e the
// device description, a(x, y) Objects.equals, M(ms) milliseconds to microseconds.
package c0;

import android.os.Build;
import java.util.Objects;

public final class u_2 {
    public static final int a = Build.VERSION.SDK_INT;
    public static final String e = Build.DEVICE + ", " + Build.MODEL + ", " + Build.MANUFACTURER + ", " + a;
    /** C.TIME_UNSET */
    public static final long TIME_UNSET = -9223372036854775807L;

    public static boolean a(Object first, Object second) {
        return Objects.equals(first, second);
    }

    public static long M(long timeMs) {
        return timeMs == TIME_UNSET || timeMs == Long.MIN_VALUE ? timeMs : timeMs * 1000;
    }
}
