package app.compat;

public final class HashUtils {
    private HashUtils() {
    }

    /** (seed + key.hashCode()) * factor, one step of a 31-based hash. */
    public static int combine(int seed, int factor, String key) {
        return (seed + key.hashCode()) * factor;
    }
}
