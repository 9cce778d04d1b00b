// Stand-in for media3's ExoPlayerImplInternal.MediaSourceListUpdateMessage (obfuscated name; media3
// is not served here): the new playlist and where to start in it.
package g0;

import java.util.List;

public final class F_2 {
    public final List<Y_2> holders;
    public final w0.Y_2 shuffleOrder;
    public final int windowIndex;
    public final long positionUs;

    public F_2(List holders, w0.Y_2 shuffleOrder, int windowIndex, long positionUs) {
        this.holders = holders;
        this.shuffleOrder = shuffleOrder;
        this.windowIndex = windowIndex;
        this.positionUs = positionUs;
    }
}
