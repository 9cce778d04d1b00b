/*
 * Listens to the ExoPlayer engine for one VideoPlayer and handles the first rendered frame much as
 * the IJK path does: it marks the player ready, cancels the pending timeout, emits the first-frame
 * event and ends buffering. VideoPlayer registers it next to a VideoPlayerListener on the same
 * listener set, so both receive the same callbacks.
 */
package app.video;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import Z.E_2;
import Z.I_2;
import Z.J_2;
import Z.L_2;
import Z.X_2;

import java.util.List;

/**
 * Only onRenderedFirstFrame() reacts; every other Player.Listener callback is empty.
 */
public final class PlayerStateListener implements Player.Listener {
    public final VideoPlayer player;

    public PlayerStateListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void onSurfaceSizeChanged(int first, int second) {}

    @Override
    public void onVideoSizeChanged(VideoSize value) {}

    @Override
    public void C(I_2 value) {}

    @Override
    public void onIsPlayingChanged(boolean flag) {}

    @Override
    public void a(int value) {}

    @Override
    public void c(int value) {}

    @Override
    public void onMediaItemTransition(MediaItem item, int value) {}

    @Override
    public void onPlayerError(PlaybackException value) {}

    @Override
    public void f(E_2 value) {}

    @Override
    public void h(X_2 value) {}

    @Override
    public void i(int value) {}

    @Override
    public void k(boolean flag) {}

    // 首帧渲染完成
    @Override
    public void onRenderedFirstFrame() {
        VideoPlayer player = this.player;
        player.ready = true;
        // Removing a task that is not pending does nothing, so a repeated first-frame callback
        // stays harmless.
        player.mainHandler.removeCallbacks(player.timeoutTask);
        // sendFirstFrame checks firstFrameSent itself, so the event goes out once even if this
        // callback repeats.
        player.sendFirstFrame();
        player.endBuffering();
    }

    @Override
    public void n(boolean flag) {}

    @Override
    public void onPositionDiscontinuity(int value, L_2 first, L_2 second) {}

    @Override
    public void onCues(List list) {}

    @Override
    public void q(int value, boolean flag) {}

    @Override
    public void r(int value, boolean flag) {}

    @Override
    public void onVolumeChanged(float value) {}

    @Override
    public void onPlaybackStateChanged(int value) {}

    @Override
    public void onCues(CueGroup value) {}

    @Override
    public void v(MediaMetadata value) {}

    @Override
    public void onPlayerErrorChanged(PlaybackException value) {}

    @Override
    public void onAudioAttributesChanged(AudioAttributes value) {}

    @Override
    public void z(J_2 value) {}
}
