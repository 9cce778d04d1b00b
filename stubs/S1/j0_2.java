// Stand-in for Guava's ImmutableList as media3 ships it (obfuscated name; not served here): d is
// the size.
package S1;

public final class j0_2 {
    public static final j0_2 e = new j0_2(new Object[0]);
    private final Object[] items;
    public final int d;

    j0_2(Object[] items) {
        this.items = items;
        this.d = items.length;
    }

    public Object get(int index) {
        return items[index];
    }
}
