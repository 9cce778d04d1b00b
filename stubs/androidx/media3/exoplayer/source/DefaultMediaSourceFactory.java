// Stand-in for media3's DefaultMediaSourceFactory (media3 is not served here): progressive, HLS and DASH items all become a plain media source the stand-in player opens.
package androidx.media3.exoplayer.source;

import android.content.Context;

public final class DefaultMediaSourceFactory implements w0.y_2 {
    public DefaultMediaSourceFactory(Context context) {
    }

    @Override
    public MediaSource createMediaSource(androidx.media3.common.MediaItem mediaItem) {
        return new MediaSource(mediaItem);
    }
}
