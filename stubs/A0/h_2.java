// Stand-in for media3's DefaultBandwidthMeter (obfuscated name; media3 is not served here): it
// measures nothing; b.b holds the listener entries.
package A0;

import java.util.concurrent.CopyOnWriteArrayList;

public final class h_2 implements d_2 {
    public final Listeners b = new Listeners();

    public static final class Listeners {
        public final CopyOnWriteArrayList<c_2> b = new CopyOnWriteArrayList<>();
    }
}
