// Stand-in for media3's Player (media3 is not served here): only its Listener, as the app's
// listeners implement it. The stand-in player calls onPlaybackStateChanged (1 idle, 2 buffering,
// 3 ready, 4 ended), onIsPlayingChanged, onRenderedFirstFrame, onPlayerError and
// onPlayerErrorChanged, onAudioAttributesChanged, onVolumeChanged and onSurfaceSizeChanged.
package androidx.media3.common;

import androidx.media3.common.text.CueGroup;
import java.util.List;

public interface Player {
    interface Listener {
        void onSurfaceSizeChanged(int width, int height);

        void onVideoSizeChanged(VideoSize videoSize);

        void C(Z.I_2 value);

        void onIsPlayingChanged(boolean isPlaying);

        void a(int value);

        void c(int value);

        void onMediaItemTransition(MediaItem mediaItem, int reason);

        void onPlayerError(PlaybackException error);

        void f(Z.E_2 value);

        void h(Z.X_2 value);

        void i(int value);

        void k(boolean value);

        void onRenderedFirstFrame();

        void n(boolean value);

        void onPositionDiscontinuity(int reason, Z.L_2 oldPosition, Z.L_2 newPosition);

        void onCues(List cues);

        void q(int value, boolean flag);

        void r(int value, boolean flag);

        void onVolumeChanged(float volume);

        void onPlaybackStateChanged(int playbackState);

        void onCues(CueGroup cueGroup);

        void v(MediaMetadata mediaMetadata);

        void onPlayerErrorChanged(PlaybackException error);

        void onAudioAttributesChanged(AudioAttributes audioAttributes);

        void z(Z.J_2 value);
    }
}
