package app.video;

/**
 * Options shared by every video player the plugin creates: mixWithOthers (the player
 * takes no audio focus).
 */
public final class VideoPlayerOptions {
    public boolean mixWithOthers;
}
