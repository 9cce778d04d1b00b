// Stand-in (not served here): media3's MediaPeriodId (an opaque period key here).
package media;

public class MediaPeriodId {
}
