// Stand-in for media3's MediaSource.Factory (obfuscated name; media3 is not served here): b builds
// the media source of a media item.
package w0;

public interface y_2 {
    a_2 b(androidx.media3.common.MediaItem mediaItem);
}
