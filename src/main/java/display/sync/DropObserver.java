package display.sync;

/** Told when the renderer dropped frames. */
public interface DropObserver {
    void notifyDropped(boolean rendered);
}
