// Stand-in for media3's BandwidthMeter listener entry (obfuscated name; media3 is not served
// here): b is the listener, c marks it released.
package A0;

import android.os.Handler;

public final class c_2 {
    public final Handler a;
    public final Object b;
    public boolean c;

    public c_2(Handler handler, Object listener) {
        this.a = handler;
        this.b = listener;
    }
}
