// Stand-in for media3's DataSpec (obfuscated name; media3 is not served): the URI being read.
package e0;

import android.net.Uri;

public final class l_2 {
    public final Uri a;

    public l_2(Uri uri) {
        this.a = uri;
    }
}
