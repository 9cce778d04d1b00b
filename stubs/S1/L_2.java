// Stand-in for Guava's ImmutableList factory as media3 ships it (obfuscated name; not served
// here): t is ImmutableList.of(element).
package S1;

public final class L_2 {
    public static j0_2 t(Object element) {
        return new j0_2(new Object[] {element});
    }
}
