// Stand-in for media3's AudioFocusManager (media3 is not served here): with audio attributes set
// (setAudioAttributes), playing requests audio focus from the AudioManager; null attributes (mix
// with others) never ask. updateAudioFocus returns the player command: 1 play when ready, -1 do not
// play.
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public final class AudioFocusManager {
    private final AudioManager audioManager;
    private androidx.media3.common.AudioAttributes attributes;
    private AudioFocusRequest request;
    public Object playerControl;
    private int focusState;

    public AudioFocusManager(Context context, Object playerControl) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.playerControl = playerControl;
    }

    public void setAudioAttributes(androidx.media3.common.AudioAttributes audioAttributes) {
        attributes = audioAttributes;
    }

    public int updateAudioFocus(int playbackState, boolean playWhenReady) {
        if (!playWhenReady || playbackState == 1 || attributes == null) return 1;
        if (request == null) {
            request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(new AudioAttributes.Builder().setContentType(attributes.contentType).build())
                    .build();
            focusState = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? 1 : 0;
        }
        return focusState == 1 ? 1 : -1;
    }

    /** Abandons the focus if held. */
    public void abandonAudioFocusIfHeld() {
        if (request != null) audioManager.abandonAudioFocusRequest(request);
        request = null;
    }

    public void setAudioFocusState(int state) {
        focusState = state;
    }
}
