// Stand-in for media3's Assertions and Log (obfuscated name; media3 is not served here).
package c0;

import android.util.Log;

public final class a_2 {
    /** checkState */
    public static void j(boolean expression) {
        if (!expression) throw new IllegalStateException();
    }

    /** checkNotNull */
    public static <T> T k(T reference) {
        if (reference == null) throw new NullPointerException();
        return reference;
    }

    /** Log.i */
    public static void r(String tag, String message) {
        Log.i(tag, message);
    }
}
