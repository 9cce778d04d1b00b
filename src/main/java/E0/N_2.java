package E0;

/**
 * Options shared by every video player the plugin creates: enabled = mix with others (the player
 * takes no audio focus).
 */
public final class N_2 {
    public boolean enabled;
}
