// Stand-in (not served here): a media3 internal (obfuscated name): ListenerSet's listener holder (listener, flags, event sent, released).
package c0;

public class i_2 {
    public static class Flags {
        public final java.util.List<Integer> flags = new java.util.ArrayList<>();

        public void b(int flag) {
            flags.add(flag);
        }
    }

    public Object a;
    public Flags b = new Flags();
    public boolean c;
    public boolean d;

    public i_2(Object listener) {
        this.a = listener;
    }
}
