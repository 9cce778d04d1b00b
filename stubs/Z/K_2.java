// Stand-in for media3's Player.Listener (obfuscated name and method names, as the app's listeners
// implement it; media3 is not served here). The stand-in player calls t (playback state: 1 idle,
// 2 buffering, 3 ready, 4 ended), E (is playing), l (first frame rendered), e and w (player
// error), x (audio attributes), s (volume) and A (surface size).
package Z;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface K_2 {
    void A(int width, int height);

    void B(VideoSize videoSize);

    void C(I_2 value);

    void E(boolean isPlaying);

    void a(int value);

    void c(int value);

    void d(MediaItem mediaItem, int reason);

    void e(PlaybackException error);

    void f(E_2 value);

    void h(X_2 value);

    void i(int value);

    void k(boolean value);

    void l();

    void n(boolean value);

    void o(int reason, L_2 oldPosition, L_2 newPosition);

    void p(List cues);

    void q(int value, boolean flag);

    void r(int value, boolean flag);

    void s(float volume);

    void t(int playbackState);

    void u(CueGroup cueGroup);

    void v(MediaMetadata mediaMetadata);

    void w(PlaybackException error);

    void x(AudioAttributes audioAttributes);

    void z(J_2 value);
}
