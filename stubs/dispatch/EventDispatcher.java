// Stand-in (not served here): media3's MediaSourceEventListener.EventDispatcher fields the code reads.
package dispatch;

import media.MediaPeriodId;

public class EventDispatcher {
    public int windowIndex;
    public MediaPeriodId mediaPeriodId;
}
