// Stand-in for media3's HttpDataSourceException (obfuscated name; media3 is not served): reading a
// URL failed; c is what was being read.
package e0;

import java.io.IOException;

public class v_2 extends IOException {
    public final l_2 c;

    public v_2(IOException cause, l_2 dataSpec) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.c = dataSpec;
    }

    public v_2(String message, l_2 dataSpec) {
        super(message);
        this.c = dataSpec;
    }
}
