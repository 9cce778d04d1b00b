package app.video;

/**
 * Boxed fields: null means not set, which differs from zero or false.
 */
public final class PlaybackState {
    public Long position;
    public Boolean isReady;
}
