package app.video;

/**
 * Plain start/end pair of boxed longs; either may be null.
 */
public final class Range {
    public Long start;
    public Long end;
}
