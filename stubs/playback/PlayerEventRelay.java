// Stand-in (not served here): media3's analytics collector relay: the collector's player and period queue tracker.
package playback;

import tracking.PeriodQueueTracker;

public class PlayerEventRelay {
    public static class Collector {
        public Object player;
        public PeriodQueueTracker queueTracker = new PeriodQueueTracker();
    }

    public Collector collector = new Collector();
}
