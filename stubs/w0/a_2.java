// Stand-in for media3's MediaSource (obfuscated name; media3 is not served here): the media item
// the stand-in player opens.
package w0;

public class a_2 {
    public final androidx.media3.common.MediaItem mediaItem;

    public a_2(androidx.media3.common.MediaItem mediaItem) {
        this.mediaItem = mediaItem;
    }
}
