// Stand-in helper shared by the media3 and ijkplayer stand-ins (neither library is served here):
// opens a media URL the way a player's data source does and reads the header fields a player
// reports once prepared. http(s) is fetched with GET, file:// URLs and plain paths are read; an
// MP4 header gives the duration (mvhd) and the video size (tkhd), anything else reports 0.
package c0;

import android.net.Uri;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public final class MediaProbe {
    /**
     * Reading stops at about 1 MiB (plus up to one 8 KiB chunk), so an MP4 whose moov box comes
     * later reports 0 duration and size.
     */
    private static final int MAX_BYTES = 1 << 20;
    public long durationMs;
    public int width;
    public int height;

    public static MediaProbe open(String url, Map<String, String> headers) throws IOException {
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        androidx.media3.datasource.DataSpec dataSpec = new androidx.media3.datasource.DataSpec(uri);
        byte[] data;
        if (scheme == null || scheme.equals("file")) {
            try (InputStream in = new FileInputStream(scheme == null ? url : uri.getPath())) {
                data = read(in);
            }
        } else if (scheme.equals("http") || scheme.equals("https")) {
            HttpURLConnection connection;
            int code;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(8000);
                connection.setReadTimeout(8000);
                if (headers != null) {
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                }
                code = connection.getResponseCode();
            } catch (IOException e) {
                throw new e0.v_2(e, dataSpec);
            }
            try {
                if (code >= 400) {
                    InputStream error = connection.getErrorStream();
                    byte[] body = error == null ? new byte[0] : read(error);
                    throw new e0.x_2(code, connection.getResponseMessage(), dataSpec,
                            connection.getHeaderFields(), body);
                }
                try (InputStream in = connection.getInputStream()) {
                    data = read(in);
                }
            } finally {
                connection.disconnect();
            }
        } else {
            throw new e0.v_2(new IOException("Unsupported scheme: " + scheme), dataSpec);
        }
        return parse(data);
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while (out.size() < MAX_BYTES && (n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }

    private static MediaProbe parse(byte[] data) {
        MediaProbe probe = new MediaProbe();
        ByteBuffer buffer = ByteBuffer.wrap(data);
        int i = indexOf(data, "mvhd", 0);
        if (i >= 0 && i + 36 <= data.length) {
            boolean v1 = data[i + 4] == 1;
            long timescale = buffer.getInt(v1 ? i + 24 : i + 16) & 0xffffffffL;
            long duration = v1 ? buffer.getLong(i + 28) : buffer.getInt(i + 20) & 0xffffffffL;
            if (timescale > 0) probe.durationMs = duration * 1000 / timescale;
        }
        // The first track with a size is the video track; width and height are 16.16 fixed point.
        for (i = indexOf(data, "tkhd", 0); i >= 0 && probe.width == 0; i = indexOf(data, "tkhd", i + 4)) {
            int at = data[i + 4] == 1 ? i + 92 : i + 80;
            if (at + 8 > data.length) break;
            probe.width = buffer.getInt(at) >>> 16;
            probe.height = buffer.getInt(at + 4) >>> 16;
        }
        return probe;
    }

    private static int indexOf(byte[] data, String tag, int from) {
        byte[] t = tag.getBytes(StandardCharsets.US_ASCII);
        outer:
        for (int i = from; i + t.length <= data.length; i++) {
            for (int j = 0; j < t.length; j++) if (data[i + j] != t[j]) continue outer;
            return i;
        }
        return -1;
    }
}
