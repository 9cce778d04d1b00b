// Stand-in (not served here): a media3 internal (obfuscated name): ListenerSet's listener holder.
package c0;

public class i_2 {
    public static class FlagSetBuilder {
        public final java.util.List<Integer> flags = new java.util.ArrayList<>();

        public void add(int flag) {
            flags.add(flag);
        }
    }

    public Object listener;
    public FlagSetBuilder flagsBuilder = new FlagSetBuilder();
    public boolean needsIterationFinishedEvent;
    public boolean released;

    public i_2(Object listener) {
        this.listener = listener;
    }
}
