// Stand-in for media3's DefaultBandwidthMeter (media3 is not served here): it measures nothing;
// eventDispatcher.handlersAndListeners holds the listener entries.
package androidx.media3.exoplayer.upstream;

import java.util.concurrent.CopyOnWriteArrayList;

public final class DefaultBandwidthMeter implements BandwidthMeter {
    public final Listeners eventDispatcher = new Listeners();

    public static final class Listeners {
        public final CopyOnWriteArrayList<A0.c_2> handlersAndListeners = new CopyOnWriteArrayList<>();
    }
}
