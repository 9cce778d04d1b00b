// Stand-in (not served here): media3's MediaPeriodQueueTracker: the period queue and its playing/reading/current periods.
package tracking;

import collect.FrozenList;
import media.MediaPeriodId;
import timeline.PeriodInfo;

public class PeriodQueueTracker {
    public Object queue;
    public Object playingPeriod;
    public Object readingPeriod;
    public Object currentPeriod;
    public Object period;
    public Object timeline;

    /** The current period: the playing one, else the queue's first. */
    public static MediaPeriodId findCurrentPeriod(Object player, FrozenList queue, MediaPeriodId playingPeriod, PeriodInfo period) {
        if (playingPeriod != null) return playingPeriod;
        return queue == null || queue.isEmpty() ? null : (MediaPeriodId) queue.get(0);
    }

    public void updateTimelines(Object timeline) {
        this.timeline = timeline;
    }
}
