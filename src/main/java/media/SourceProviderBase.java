package media;

import android.content.Context;

/**
 * A video asset: the URL a player plays, and how it becomes the player's media item and media
 * source factory.
 */
public abstract class SourceProviderBase {
    public final String url;

    protected SourceProviderBase(String url) {
        this.url = url;
    }

    public abstract w0.y_2 createMediaSourceFactory(Context context);

    public abstract androidx.media3.common.MediaItem createMediaItem();
}
