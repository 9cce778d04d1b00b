/*
 * Turns a stored URL string and a numeric kind into what a media3 player needs: a media source
 * factory chosen by kind, and a MediaItem whose playback URI is the parsed URL. The kind is fixed
 * at construction and read by both methods, while the URL is handed to SourceProviderBase and read
 * back as this.url.
 */
package app.video;

import S1.j0_2;

import android.content.Context;
import android.net.Uri;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.rtsp.RtspMediaSource$Factory;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.Collections;
import java.util.List;

import media.SourceProviderBase;

public final class MediaSourceProvider extends SourceProviderBase {
    /**
     * Picks the factory. A value of 0 selects DefaultMediaSourceFactory built from the context,
     * and any other value selects the RTSP factory.
     */
    public final int kind;

    public MediaSourceProvider(String url, int kind) {
        super(url);
        this.kind = kind;
    }

    @Override
    public final w0.y_2 createMediaSourceFactory(Context context) {
        switch (this.kind) {
            case 0:
                return new DefaultMediaSourceFactory(context);
            default:
                return new RtspMediaSource$Factory();
        }
    }

    @Override
    public final MediaItem createMediaItem() {
        // Both branches are identical, so the MediaItem built here does not depend on kind.
        switch (this.kind) {
            case 0: {
                E0.u_2 clipping = new E0.u_2();
                new A.n_2();
                List emptyList = Collections.emptyList();
                j0_2 emptyImmutableList = j0_2.e;
                Z.t_2 liveOptions = new Z.t_2();
                Z.w_2 metadata = Z.w_2.EMPTY;
                String url = this.url;
                // A null url gives a null Uri and then a null source, so the item carries no
                // playback address.
                Uri uri = url == null ? null : Uri.parse(url);
                Z.v_2 source = uri != null ? new Z.v_2(uri, null, null, emptyList, emptyImmutableList, C.TIME_UNSET) : null;
                return new MediaItem("", new Z.s(clipping), source, new Z.u_2(liveOptions), MediaMetadata.EMPTY, metadata);
            }
            default: {
                E0.u_2 clipping = new E0.u_2();
                new A.n_2();
                List emptyList = Collections.emptyList();
                j0_2 emptyImmutableList = j0_2.e;
                Z.t_2 liveOptions = new Z.t_2();
                Z.w_2 metadata = Z.w_2.EMPTY;
                String url = this.url;
                Uri uri = url == null ? null : Uri.parse(url);
                Z.v_2 source = uri != null ? new Z.v_2(uri, null, null, emptyList, emptyImmutableList, C.TIME_UNSET) : null;
                return new MediaItem("", new Z.s(clipping), source, new Z.u_2(liveOptions), MediaMetadata.EMPTY, metadata);
            }
        }
    }
}
