// Stand-in for an androidx.fragment internal that the served library keeps package-private (obfuscated name): a fragment's enter-transition callback.
package androidx.fragment.app;

public class B_2 {
    public Object enterTransitionCallback;

    public Object getEnterTransitionCallback() {
        return enterTransitionCallback;
    }
}
