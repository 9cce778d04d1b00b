// Stand-in for media3's IllegalSeekPositionException (media3 is not served here).
package androidx.media3.common;

public final class IllegalSeekPositionException extends IllegalStateException {
}
