// Stand-in for media3's MediaSource (media3 is not served here): the media item the stand-in
// player opens.
package androidx.media3.exoplayer.source;

public class MediaSource {
    public final androidx.media3.common.MediaItem mediaItem;

    public MediaSource(androidx.media3.common.MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }
}
