// Stand-in (not served here): an androidx.fragment internal (obfuscated name): the transition implementation holder.
package androidx.fragment.app;

public final class k0_2 {
    public static Object a;
}
