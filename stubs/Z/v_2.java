// Stand-in for media3's MediaItem.LocalConfiguration (obfuscated name; media3 is not served here):
// only the URI is kept.
package Z;

import android.net.Uri;
import java.util.List;

public final class v_2 {
    public final Uri uri;

    public v_2(Uri uri, String mimeType, Object drmConfiguration, List streamKeys, S1.j0_2 subtitleConfigurations,
            long imageDurationMs) {
        this.uri = uri;
    }
}
