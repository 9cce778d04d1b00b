// Stand-in for media3's ExoPlayer.Builder (obfuscated name; media3 is not served here): d supplies
// the media source factory, q marks build() called.
package g0;

import android.content.Context;

public final class o_2 {
    public final Context context;
    public m_2 d;
    public boolean q;

    public o_2(Context context) {
        this.context = context;
    }
}
