// Stand-in for media3's BandwidthMeter listener entry (obfuscated name; media3 is not served
// here): its handler and listener; released marks it released.
package A0;

import android.os.Handler;

public final class c_2 {
    public final Handler handler;
    public final Object listener;
    public boolean released;

    public c_2(Handler handler, Object listener) {
        this.handler = handler;
        this.listener = listener;
    }
}
