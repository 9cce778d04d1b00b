// Stand-in (not served here): media3's player, the timeline the code reads.
package playback;

public class PlayerImpl {
    public Object currentTimeline() {
        return null;
    }
}
