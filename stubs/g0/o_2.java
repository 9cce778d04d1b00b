// Stand-in for media3's ExoPlayer.Builder (obfuscated name; media3 is not served here):
// mediaSourceFactorySupplier supplies the media source factory, buildCalled marks build() called.
package g0;

import android.content.Context;

public final class o_2 {
    public final Context context;
    public m_2 mediaSourceFactorySupplier;
    public boolean buildCalled;

    public o_2(Context context) {
        this.context = context;
    }
}
