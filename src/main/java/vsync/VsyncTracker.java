package vsync;

/** Vsync waiter state: the display's frame interval and the engine told of refresh-rate changes. */
public final class VsyncTracker {
    public long frameIntervalNs;
    public final Object engine;

    public VsyncTracker(Object engine) {
        this.engine = engine;
    }
}
