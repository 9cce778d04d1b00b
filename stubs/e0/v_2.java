// Stand-in for media3's HttpDataSourceException (obfuscated name; media3 is not served): reading a
// URL failed; dataSpec is what was being read.
package e0;

import java.io.IOException;

public class v_2 extends IOException {
    public final androidx.media3.datasource.DataSpec dataSpec;

    public v_2(IOException cause, androidx.media3.datasource.DataSpec dataSpec) {
        super(cause == null ? null : cause.getMessage(), cause);
        this.dataSpec = dataSpec;
    }

    public v_2(String message, androidx.media3.datasource.DataSpec dataSpec) {
        super(message);
        this.dataSpec = dataSpec;
    }
}
