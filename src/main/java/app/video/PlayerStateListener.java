package app.video;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;

import Z.E_2;
import Z.I_2;
import Z.J_2;
import Z.K_2;
import Z.L_2;
import Z.X_2;

import java.util.List;

/**
 * Only l() reacts; every other K_2 callback is empty.
 */
public final class PlayerStateListener implements K_2 {
    public final VideoPlayer player;

    public PlayerStateListener(VideoPlayer player) {
        this.player = player;
    }

    @Override
    public void A(int first, int second) {}

    @Override
    public void B(VideoSize value) {}

    @Override
    public void C(I_2 value) {}

    @Override
    public void E(boolean flag) {}

    @Override
    public void a(int value) {}

    @Override
    public void c(int value) {}

    @Override
    public void d(MediaItem item, int value) {}

    @Override
    public void e(PlaybackException value) {}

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
    public void l() {
        // Same steps as PlayerListener.onInfo on rendering start; sendFirstFrame and endBuffering
        // guard themselves, so a repeat call sends nothing.
        VideoPlayer player = this.player;
        player.ready = true;
        player.mainHandler.removeCallbacks(player.timeoutTask);
        player.sendFirstFrame();
        player.endBuffering();
    }

    @Override
    public void n(boolean flag) {}

    @Override
    public void o(int value, L_2 first, L_2 second) {}

    @Override
    public void p(List list) {}

    @Override
    public void q(int value, boolean flag) {}

    @Override
    public void r(int value, boolean flag) {}

    @Override
    public void s(float value) {}

    @Override
    public void t(int value) {}

    @Override
    public void u(CueGroup value) {}

    @Override
    public void v(MediaMetadata value) {}

    @Override
    public void w(PlaybackException value) {}

    @Override
    public void x(AudioAttributes value) {}

    @Override
    public void z(J_2 value) {}
}
