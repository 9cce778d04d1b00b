// Stand-in for an androidx.fragment internal that the served library keeps package-private (obfuscated name): a transition operation and its fragment.
package androidx.fragment.app;

public class v0_2 {
    public B_2 c = new B_2();
}
