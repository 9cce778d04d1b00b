// Stand-in for a media3 listener-event lambda holding one value (obfuscated name; media3 is not
// served here). Kind 9: audio attributes changed.
package J0;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.Player;

public final class a_2 implements c0.g_2 {
    public final Object value;
    public final int kind;

    public a_2(Object value, int kind) {
        this.value = value;
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
        if (kind == 9) {
            ((Player.Listener) listener).onAudioAttributesChanged((AudioAttributes) value);
        }
    }
}
