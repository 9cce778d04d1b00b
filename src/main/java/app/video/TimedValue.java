package app.video;

/**
 * Plain holder; boxed fields stay null when a value was never set.
 */
public final class TimedValue {
    public Long timestamp;
    public Double rate;
}
