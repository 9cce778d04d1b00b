// Stand-in for the SVGA player library: reads the asset or stream it is given and reports
// onComplete with the bytes, or onError when it cannot be read or is empty. Nothing is parsed.
package com.opensource.svgaplayer;

import android.content.Context;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the asset or stream on the calling thread and hands the raw bytes to onComplete without
 * parsing them, unlike the SVGA library's parser, which decodes the file off the main thread.
 */
public class SVGAParser {
    public interface ParseCompletion {
        void onComplete(SVGAVideoEntity videoItem);

        void onError();
    }

    private final Context context;

    public SVGAParser(Context context) {
        this.context = context;
    }

    public void decodeFromAssets(String name, ParseCompletion callback) {
        try (InputStream in = context.getAssets().open(name)) {
            deliver(read(in), callback);
        } catch (IOException e) {
            callback.onError();
        }
    }

    public void decodeFromInputStream(InputStream input, String cacheKey, ParseCompletion callback, boolean closeInputStream) {
        byte[] data;
        try {
            data = read(input);
        } catch (IOException e) {
            data = null;
        } finally {
            if (closeInputStream) {
                try {
                    input.close();
                } catch (IOException ignored) {
                }
            }
        }
        deliver(data, callback);
    }

    private static void deliver(byte[] data, ParseCompletion callback) {
        if (data == null || data.length == 0) callback.onError();
        else callback.onComplete(new SVGAVideoEntity(data));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
