// Stand-in (not served here): media3's Timeline.Period (opaque here).
package timeline;

public class PeriodInfo {
}
