package app.video;

/**
 * Plain holder; boxed fields stay null until assigned.
 */
public final class MediaInfo {
    public Long duration;
    public Double volume;
}
