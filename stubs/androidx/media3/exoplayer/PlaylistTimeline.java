// Stand-in for media3's PlaylistTimeline (media3 is not served here): one window per playlist
// entry; windowCount is the window count, isEmpty(), getFirstWindowIndex(shuffle) the first window
// index.
package androidx.media3.exoplayer;

import java.util.ArrayList;
import java.util.List;

public final class PlaylistTimeline {
    public final List<g0.C_2> entries;
    public final int windowCount;

    public PlaylistTimeline(List entries, w0.Y_2 shuffleOrder) {
        this.entries = new ArrayList<>(entries);
        this.windowCount = this.entries.size();
    }

    public boolean isEmpty() {
        return windowCount == 0;
    }

    public int getFirstWindowIndex(boolean shuffleModeEnabled) {
        return isEmpty() ? -1 : 0;
    }
}
