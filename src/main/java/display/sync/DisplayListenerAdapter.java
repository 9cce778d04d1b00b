/*
 * Adapts display events to one of three targets chosen by kind. Kind 0 refreshes a SyncClock from
 * display 0, kind 1 recomputes a VsyncTracker's frame interval and pushes the refresh rate to the
 * Flutter engine, and any other kind fans events out to a list of listeners. Kinds 0 and 1 ignore
 * displays being added or removed and react only to changes of display 0. The target is cast per
 * kind, so it must match the kind given to the constructor.
 */
package display.sync;

import android.hardware.display.DisplayManager;

import io.flutter.embedding.engine.FlutterJNI;

import java.util.ArrayList;

import vsync.VsyncTracker;

public final class DisplayListenerAdapter implements DisplayManager.DisplayListener {
    public final DisplayManager displayManager;
    public final int kind;
    public final Object target;

    public DisplayListenerAdapter(Object target, DisplayManager displayManager, int kind) {
        this.kind = kind;
        this.target = target;
        this.displayManager = displayManager;
    }

    @Override
    public final void onDisplayAdded(int displayId) {
        switch (this.kind) {
            case 0:
                break;
            case 1:
                break;
            default:
                for (DisplayManager.DisplayListener listener : (ArrayList<DisplayManager.DisplayListener>) this.target) {
                    listener.onDisplayAdded(displayId);
                }
                break;
        }
    }

    @Override
    public final void onDisplayChanged(int displayId) {
        switch (this.kind) {
            case 0:
                if (displayId == 0) {
                    SyncClock.onDisplay((SyncClock) this.target, this.displayManager.getDisplay(0));
                }
                break;
            case 1:
                if (displayId == 0) {
                    float refreshRate = this.displayManager.getDisplay(0).getRefreshRate();
                    VsyncTracker vsyncTracker = (VsyncTracker) this.target;
                    // Frame interval in nanoseconds from the rate: 60 Hz gives 16,666,666 ns and
                    // 120 Hz gives 8,333,333 ns.
                    vsyncTracker.frameIntervalNs = (long) (1.0E9d / refreshRate);
                    ((FlutterJNI) vsyncTracker.engine).setRefreshRateFPS(refreshRate);
                }
                break;
            default:
                // Change events are forwarded only while the display can still be looked up,
                // whereas add and remove events are forwarded unconditionally.
                if (this.displayManager.getDisplay(displayId) != null) {
                    for (DisplayManager.DisplayListener listener : (ArrayList<DisplayManager.DisplayListener>) this.target) {
                        listener.onDisplayChanged(displayId);
                    }
                }
                break;
        }
    }

    @Override
    public final void onDisplayRemoved(int displayId) {
        switch (this.kind) {
            case 0:
                break;
            case 1:
                break;
            default:
                for (DisplayManager.DisplayListener listener : (ArrayList<DisplayManager.DisplayListener>) this.target) {
                    listener.onDisplayRemoved(displayId);
                }
                break;
        }
    }
}
