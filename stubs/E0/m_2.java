// Stand-in for a media3 ExoPlayerImpl listener-event lambda (obfuscated name; media3 is not served
// here). Kind 24: the player-release timeout error.
package E0;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;

public final class m_2 implements c0.g_2 {
    public final int kind;

    public m_2(int kind) {
        this.kind = kind;
    }

    @Override
    public void invoke(Object listener) {
        if (kind == 24) {
            ((Player.Listener) listener).onPlayerError(new PlaybackException("Player release timed out", null, 1003));
        }
    }
}
