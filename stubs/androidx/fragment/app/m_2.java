// Stand-in for an androidx.fragment internal that the served library keeps package-private (obfuscated name): a transition
// controller — whether it pops (o) and its special-effects controller (f).
package androidx.fragment.app;

import android.view.ViewGroup;

public class m_2 {
    public static class Effects {
        public ViewGroup container;
        public Object value;

        public void c(ViewGroup container, Object value) {
            this.container = container;
            this.value = value;
        }
    }

    public boolean o;
    public Effects f = new Effects();
}
