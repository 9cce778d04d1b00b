/*
 * Turns IJK player callbacks into VideoPlayer state changes and events through its eventHandler.
 * The first rendered frame marks the player ready, cancels the timeout task, emits the first-frame
 * event and ends any buffering; buffering start and end notices count only after that. Completion
 * either reports completed or restarts playback when looping. Errors cancel the timeout, end
 * buffering, log the URL path and report a VideoError.
 */
package app.video;

import android.util.Log;

import java.util.HashMap;

import tv.danmaku.ijk.media.player.IMediaPlayer;

public final class PlayerListener
        implements IMediaPlayer.OnPreparedListener,
                   IMediaPlayer.OnCompletionListener,
                   IMediaPlayer.OnErrorListener,
                   IMediaPlayer.OnBufferingUpdateListener,
                   IMediaPlayer.OnInfoListener {

    public final VideoPlayer player;

    public PlayerListener(VideoPlayer player) {
        this.player = player;
    }

    // ---- IJK listeners ----
    @Override public boolean onInfo(IMediaPlayer mp, int what, int extra) {
        if (what == IMediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
            player.ready = true;
            // Playback has begun, so the pending timeout must not fire.
            player.mainHandler.removeCallbacks(player.timeoutTask);
            player.sendFirstFrame();
            player.endBuffering();
            if (player.isM3m) Log.i("VideoPlayer", "IJK /m3m/ first frame path=" + VideoPlayer.sanitizePath(player.url));
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_START) {
            // 未 ready 时丢弃
            if (player.ready) {
                player.buffering = true;
                player.eventHandler.bufferingStart();
            }
        } else if (what == IMediaPlayer.MEDIA_INFO_BUFFERING_END) {
            if (player.ready) player.endBuffering();
        }
        return false;
    }
    @Override public void onBufferingUpdate(IMediaPlayer mp, int percent) {
        long dur = mp.getDuration();
        // Multiplying before dividing keeps precision: a 60000 ms duration at 25% gives 15000 ms,
        // whereas computing percent / 100 first would give 0.
        long ms = dur * percent / 100;
        player.eventHandler.bufferingUpdate(ms);
    }
    @Override public void onPrepared(IMediaPlayer mp) {
        int width = mp.getVideoWidth();
        int height = mp.getVideoHeight();
        long duration = mp.getDuration();
        player.eventHandler.initialized(duration, width, height, 0);
    }
    @Override public void onCompletion(IMediaPlayer mp) {
        if (!player.looping) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("event", "completed");
            player.eventHandler.eventSink.success(map);
        }
        else { mp.seekTo(0); mp.start(); }
    }
    @Override public boolean onError(IMediaPlayer mp, int what, int extra) {
        player.mainHandler.removeCallbacks(player.timeoutTask);
        player.endBuffering();
        Log.e("VideoPlayer", "IJK error what=" + what + " extra=" + extra
                + " path=" + VideoPlayer.sanitizePath(player.url));
        player.eventHandler.eventSink.error("VideoError",
                "IJKPlayer error: " + what + ", " + extra, null);
        return true;
    }
}
