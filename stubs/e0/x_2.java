// Stand-in for media3's InvalidResponseCodeException (obfuscated name; media3 is not served): an
// HTTP status of 400 or more, with the status line, response headers and body.
package e0;

import java.util.List;
import java.util.Map;

public final class x_2 extends v_2 {
    public final int responseCode;
    public final String responseMessage;
    public final Map<String, List<String>> headerFields;
    public final byte[] responseBody;

    public x_2(int responseCode, String responseMessage, androidx.media3.datasource.DataSpec dataSpec, Map<String, List<String>> headers,
            byte[] body) {
        super("Response code: " + responseCode, dataSpec);
        this.responseCode = responseCode;
        this.responseMessage = responseMessage;
        this.headerFields = headers;
        this.responseBody = body;
    }
}
