// Stand-in for media3's DefaultMediaSourceFactory (obfuscated name; media3 is not served here):
// progressive, HLS and DASH items all become a plain media source the stand-in player opens.
package w0;

import android.content.Context;

public final class n_2 implements y_2 {
    public n_2(Context context) {
    }

    @Override
    public a_2 b(androidx.media3.common.MediaItem mediaItem) {
        return new a_2(mediaItem);
    }
}
