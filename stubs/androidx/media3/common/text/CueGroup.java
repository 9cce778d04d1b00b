// Stand-in for media3's CueGroup (media3 is not served here): EMPTY_TIME_ZERO is the empty group
// the player resets to on release.
package androidx.media3.common.text;

public final class CueGroup {
    public static int EMPTY_TIME_ZERO;
}
