package app.video;

/**
 * Plain holder; boxed fields stay null until assigned, never defaulting to zero.
 */
public final class PositionInfo {
    public Long offset;
    public Double speed;
}
