// Stand-in for media3's MediaSource.Factory (obfuscated name; media3 is not served here):
// createMediaSource builds the media source of a media item.
package w0;

public interface y_2 {
    androidx.media3.exoplayer.source.MediaSource createMediaSource(androidx.media3.common.MediaItem mediaItem);
}
