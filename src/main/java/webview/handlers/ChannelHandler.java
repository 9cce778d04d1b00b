/*
 * Answers the isHevcSupported call with whether any device decoder handles video/hevc. Any other
 * kind or method gets notImplemented.
 */
package webview.handlers;

import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Method handlers chosen by kind; kind 12 answers the HEVC capability query. */
public final class ChannelHandler implements MethodChannel.MethodCallHandler {
    private final int kind;

    public ChannelHandler(int kind) {
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (kind == 12 && "isHevcSupported".equals(call.method)) {
            result.success(hasHevcDecoder());
        } else {
            result.notImplemented();
        }
    }

    /** True when the device lists a decoder for video/hevc. */
    static boolean hasHevcDecoder() {
        // REGULAR_CODECS leaves out codecs that are not suited to regular decoding, so those are
        // not counted.
        for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
            // Encoders are skipped, so a device that can only encode HEVC answers false.
            if (info.isEncoder()) continue;
            for (String type : info.getSupportedTypes()) {
                // Type names are compared ignoring case, and the scan stops at the first match.
                if (type.equalsIgnoreCase("video/hevc")) return true;
            }
        }
        return false;
    }
}
