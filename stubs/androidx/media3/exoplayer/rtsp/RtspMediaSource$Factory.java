// Stand-in for media3's RtspMediaSource.Factory (media3 is not served here; named as the app
// writes it): the media source the stand-in player opens; an rtsp:// URL it cannot read fails
// with a source error.
package androidx.media3.exoplayer.rtsp;

public final class RtspMediaSource$Factory implements w0.y_2 {
    @Override
    public androidx.media3.exoplayer.source.MediaSource createMediaSource(androidx.media3.common.MediaItem mediaItem) {
        return new androidx.media3.exoplayer.source.MediaSource(mediaItem);
    }
}
