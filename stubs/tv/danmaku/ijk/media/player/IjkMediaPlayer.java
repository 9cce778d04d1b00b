// Stand-in for ijkplayer's IjkMediaPlayer (ijkplayer is not served here; no decoding): prepareAsync
// opens the data source on a worker thread (c0.MediaProbe) and reports prepared, the buffered
// percentage, the first rendered frame on the first start, buffering around a seek while playing,
// completion at the end of the duration, and an error when the source cannot be read. Position
// follows the clock at the playback speed. Callbacks run on the looper that created the player.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import c0.MediaProbe;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Simulates ijkplayer playback with a clock instead of decoding: prepareAsync probes the source
 * off-thread and posts onOpened to the handler, which may auto-start unless the player option
 * start-on-prepared is 0. Afterwards start, pause, seekTo and setSpeed re-anchor positionMs to
 * elapsedRealtime and reschedule the completion runnable.
 */
public final class IjkMediaPlayer implements IMediaPlayer {
    public static final int OPT_CATEGORY_PLAYER = 4;
    private static final int MEDIA_ERROR_UNKNOWN = 1;
    private static final int MEDIA_ERROR_IO = -1004;

    private final Map<String, Long> playerOptions = new HashMap<>();
    private final Handler handler = new Handler(Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper());
    private final Runnable completion = this::complete;
    private OnPreparedListener onPrepared;
    private OnCompletionListener onCompletion;
    private OnErrorListener onError;
    private OnBufferingUpdateListener onBufferingUpdate;
    private OnInfoListener onInfo;
    private String path;
    private Map<String, String> headers;
    private Surface surface;
    private boolean prepared, playing, rendered, released;
    private long durationMs, positionMs, anchorMs;
    private int width, height;
    private float speed = 1f;
    private float volume = 1f;

    public void setOption(int category, String name, long value) {
        if (category == OPT_CATEGORY_PLAYER) playerOptions.put(name, value);
    }

    /**
     * Only stored and cleared on release; nothing is drawn on it, unlike ijkplayer, which renders
     * decoded video to the surface.
     */
    public void setSurface(Surface surface) {
        this.surface = surface;
    }

    public void setOnPreparedListener(OnPreparedListener listener) { onPrepared = listener; }

    public void setOnCompletionListener(OnCompletionListener listener) { onCompletion = listener; }

    public void setOnErrorListener(OnErrorListener listener) { onError = listener; }

    public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) { onBufferingUpdate = listener; }

    public void setOnInfoListener(OnInfoListener listener) { onInfo = listener; }

    public void setDataSource(String path, Map<String, String> headers) throws IOException {
        this.path = path;
        this.headers = headers;
    }

    public void prepareAsync() {
        String source = path;
        Map<String, String> requestHeaders = headers;
        new Thread(() -> {
            try {
                MediaProbe probe = MediaProbe.open(source, requestHeaders);
                handler.post(() -> onOpened(probe));
            } catch (IOException | RuntimeException e) {
                handler.post(() -> {
                    if (!released && onError != null) onError.onError(this, MEDIA_ERROR_UNKNOWN, MEDIA_ERROR_IO);
                });
            }
        }, "ijk-prepare").start();
    }

    private void onOpened(MediaProbe probe) {
        if (released) return;
        prepared = true;
        durationMs = probe.durationMs;
        width = probe.width;
        height = probe.height;
        if (onPrepared != null) onPrepared.onPrepared(this);
        if (onBufferingUpdate != null) onBufferingUpdate.onBufferingUpdate(this, 100);
        Long startOnPrepared = playerOptions.get("start-on-prepared");
        if (startOnPrepared == null || startOnPrepared != 0) start();
    }

    @Override
    public void start() {
        if (!prepared || playing || released) return;
        anchorMs = SystemClock.elapsedRealtime();
        playing = true;
        if (!rendered) {
            rendered = true;
            info(MEDIA_INFO_VIDEO_RENDERING_START);
        }
        scheduleCompletion();
    }

    public void pause() {
        if (!playing) return;
        positionMs = getCurrentPosition();
        playing = false;
        handler.removeCallbacks(completion);
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        if (!playing) return positionMs;
        long position = positionMs + (long) ((SystemClock.elapsedRealtime() - anchorMs) * speed);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    @Override
    public void seekTo(long msec) {
        positionMs = Math.max(0, durationMs > 0 ? Math.min(msec, durationMs) : msec);
        anchorMs = SystemClock.elapsedRealtime();
        if (playing) {
            info(MEDIA_INFO_BUFFERING_START);
            handler.post(() -> { if (!released) info(MEDIA_INFO_BUFFERING_END); });
            scheduleCompletion();
        }
    }

    public void setSpeed(float speed) {
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.elapsedRealtime();
        this.speed = speed;
        if (playing) scheduleCompletion();
    }

    /**
     * Only the larger level is kept and no audio plays, unlike ijkplayer, which applies the volume
     * to its audio output.
     */
    public void setVolume(float leftVolume, float rightVolume) {
        volume = Math.max(leftVolume, rightVolume);
    }

    @Override
    public long getDuration() { return durationMs; }

    @Override
    public int getVideoWidth() { return width; }

    @Override
    public int getVideoHeight() { return height; }

    public void release() {
        released = true;
        playing = false;
        surface = null;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Empty body here, unlike ijkplayer, where this is a native method.
     */
    public static void native_profileEnd() {
    }

    private void info(int what) {
        if (onInfo != null) onInfo.onInfo(this, what, 0);
    }

    private void scheduleCompletion() {
        handler.removeCallbacks(completion);
        if (durationMs > 0) handler.postDelayed(completion, (long) ((durationMs - getCurrentPosition()) / speed));
    }

    private void complete() {
        positionMs = durationMs;
        playing = false;
        if (onCompletion != null) onCompletion.onCompletion(this);
    }
}
