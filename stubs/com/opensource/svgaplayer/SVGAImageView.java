// Stand-in for the SVGA player library: an ImageView that "plays" its video item for `loops`
// loops of SVGAVideoEntity.LOOP_MS each (0 = endlessly), then calls callback.onFinished().
package com.opensource.svgaplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

/**
 * Draws nothing in this stub: startAnimation only schedules callback.onFinished after loops times
 * LOOP_MS, and a loops of 0 never finishes, whereas the SVGA library's view renders its video item
 * frame by frame.
 */
public class SVGAImageView extends ImageView {
    private int loops;
    private boolean clearsAfterStop = true;
    private SVGACallback callback;
    private SVGAVideoEntity videoItem;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable finish = () -> {
        if (clearsAfterStop) videoItem = null;
        SVGACallback cb = callback;
        if (cb != null) cb.onFinished();
    };

    public SVGAImageView(Context context) {
        super(context);
    }

    public int getLoops() {
        return loops;
    }

    public void setLoops(int loops) {
        this.loops = loops;
    }

    public boolean getClearsAfterStop() {
        return clearsAfterStop;
    }

    public void setClearsAfterStop(boolean clearsAfterStop) {
        this.clearsAfterStop = clearsAfterStop;
    }

    public SVGACallback getCallback() {
        return callback;
    }

    public void setCallback(SVGACallback callback) {
        this.callback = callback;
    }

    public void setVideoItem(SVGAVideoEntity videoItem) {
        this.videoItem = videoItem;
    }

    /** The item now set, or null (a stand-in accessor for checks). */
    public SVGAVideoEntity getVideoItem() {
        return videoItem;
    }

    public void startAnimation() {
        handler.removeCallbacks(finish);
        if (videoItem == null) return;
        if (loops > 0) handler.postDelayed(finish, SVGAVideoEntity.LOOP_MS * loops);
    }

    public void stopAnimation(boolean clear) {
        handler.removeCallbacks(finish);
        if (clear) videoItem = null;
    }

    public void clear() {
        videoItem = null;
    }
}
