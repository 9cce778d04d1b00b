// Stand-in for an androidx.fragment internal that the served library keeps package-private (obfuscated name): the transition implementation holder.
package androidx.fragment.app;

public final class k0_2 {
    public static Object a;
}
