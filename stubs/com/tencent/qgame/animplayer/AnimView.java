// Stand-in for the VAP player library: a view that "plays" the mp4 file or asset it is given for
// `loop` loops of LOOP_MS each, reporting onVideoStart then onVideoComplete, or onFailed when the
// file or asset is missing or empty. Callbacks come from a worker thread, as the real player's do.
package com.tencent.qgame.animplayer;

import android.content.Context;
import android.content.res.AssetManager;
import android.widget.FrameLayout;
import com.tencent.qgame.animplayer.inter.IAnimListener;
import com.tencent.qgame.animplayer.util.ScaleType;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class AnimView extends FrameLayout {
    /** How long one loop plays, in ms. */
    public static final long LOOP_MS = 1000L;
    /** The error type reported for a missing or unreadable source. */
    public static final int ERROR_TYPE_FILE = 10007;

    private IAnimListener listener;
    private int loop = 1;
    private ScaleType scaleType = ScaleType.FIT_CENTER;
    private boolean mute;
    private volatile Thread player;

    public AnimView(Context context) {
        super(context);
    }

    public void setAnimListener(IAnimListener listener) {
        this.listener = listener;
    }

    public void setLoop(int loop) {
        this.loop = loop;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setMute(boolean mute) {
        this.mute = mute;
    }

    public void enableVersion1(boolean enable) {
    }

    public void setVideoMode(int mode) {
    }

    public void startPlay(File file) {
        play(file != null && file.isFile() && file.length() > 0, "file not found " + file);
    }

    public void startPlay(AssetManager assets, String name) {
        boolean ok;
        try (InputStream in = assets.open(name)) {
            ok = in.read() >= 0;
        } catch (IOException e) {
            ok = false;
        }
        play(ok, "asset not found " + name);
    }

    public void stopPlay() {
        Thread t = player;
        player = null;
        if (t != null) t.interrupt();
    }

    private synchronized void play(boolean ok, String error) {
        stopPlay();
        IAnimListener l = listener;
        long duration = LOOP_MS * Math.max(loop, 1);
        Thread t = new Thread(() -> {
            if (l == null) return;
            if (!ok) {
                l.onFailed(ERROR_TYPE_FILE, error);
                return;
            }
            l.onVideoStart();
            try {
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                return;
            }
            if (player == Thread.currentThread()) l.onVideoComplete();
        }, "vap-player");
        player = t;
        t.start();
    }
}
