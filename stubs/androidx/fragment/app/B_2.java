// Stand-in (not served here): an androidx.fragment internal (obfuscated name): a fragment's enter-transition callback.
package androidx.fragment.app;

public class B_2 {
    public Object enterTransitionCallback;

    public Object getEnterTransitionCallback() {
        return enterTransitionCallback;
    }
}
