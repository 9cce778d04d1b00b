// Stand-in (not served here): a holder of one entry state (unknown library internals; the fields the code reads).
package entries;

public class EntryHandle {
    public static class Holder {
        public Object value;
    }

    public final Holder holder = new Holder();
}
