// Stand-in for an androidx.fragment internal that the served library keeps package-private (obfuscated name): a special-effects info whose operation completes.
package androidx.fragment.app;

public class e_2 {
    public static class Operation {
        public boolean completed;

        public void c(e_2 info) {
            completed = true;
        }
    }

    public static class Info {
        public final Operation a_4 = new Operation();
    }

    public final Info c = new Info();
}
