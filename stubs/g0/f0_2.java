// Stand-in for media3's PlaylistTimeline (obfuscated name; media3 is not served here): one window
// per playlist entry; d is the window count, p() isEmpty, a(shuffle) the first window index.
package g0;

import java.util.ArrayList;
import java.util.List;

public final class f0_2 {
    public final List<C_2> entries;
    public final int d;

    public f0_2(List entries, w0.Y_2 shuffleOrder) {
        this.entries = new ArrayList<>(entries);
        this.d = this.entries.size();
    }

    public boolean p() {
        return d == 0;
    }

    public int a(boolean shuffleModeEnabled) {
        return p() ? -1 : 0;
    }
}
