// Stand-in (not served here): media3's AudioFocusManager focus listener: its manager's state and player controls.
package app.media;

public class FocusChangeListener {
    public interface Player {
        void onFocusCommand(int command, int reason, boolean playWhenReady);

        boolean wantsPlayback();
    }

    public static class PlayerHandle {
        public Player player;
    }

    public static class Attributes {
        public int contentType;
    }

    public static class Controller {
        public int focusState;
        public PlayerHandle playerHandle;
        public Attributes attributes;
        public boolean abandoned;

        public void setFocusState(int state) {
            focusState = state;
        }

        public void abandonFocus() {
            abandoned = true;
        }
    }

    public final Controller controller = new Controller();
}
