package common;

/**
 * Time source of the frame scheduler. SYSTEM stands for the device clocks (SystemClock and
 * System.nanoTime), which the scheduler reads directly.
 */
public final class Clock {
    public static final Clock SYSTEM = new Clock();

    private Clock() {
    }
}
