/*
 * Throws IllegalArgumentException with the given message when the condition is false.
 */
package util;

public final class Assertions {
    private Assertions() {
    }

    public static void checkArgument(String message, boolean condition) {
        if (!condition) {
            throw new IllegalArgumentException(message);
        }
    }
}
