// Stand-in for media3's MediaMetadata (media3 is not served here).
package androidx.media3.common;

public final class MediaMetadata {
    public static final MediaMetadata EMPTY = new MediaMetadata();
}
