package common;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public final class Utils {
    private Utils() {
    }

    /** The first four bytes as a big-endian int. */
    public static int readInt(byte[] bytes) {
        if (bytes.length < 4) {
            throw new IllegalArgumentException("array too small: " + bytes.length + " < 4");
        }
        return (bytes[0] << 24) | ((bytes[1] & 0xFF) << 16) | ((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF);
    }

    /** The entries list of an enum, from its values(). */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static EnumEntries entriesOf(Enum[] values) {
        return EnumEntriesKt.enumEntries(values);
    }
}
