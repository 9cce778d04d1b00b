// Stand-in for media3's MediaSource (obfuscated name; media3 is not served here): the media item
// the stand-in player opens.
package w0;

public class a_2 {
    public final Z.y_2 mediaItem;

    public a_2(Z.y_2 mediaItem) {
        this.mediaItem = mediaItem;
    }
}
