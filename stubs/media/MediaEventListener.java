// Stand-in (not served here): media3's MediaSourceEventListener, the one callback the code calls.
package media;

import loading.MediaLoadData;

public interface MediaEventListener {
    void onMediaLoadData(int windowIndex, MediaPeriodId mediaPeriodId, MediaLoadData mediaLoadData);
}
