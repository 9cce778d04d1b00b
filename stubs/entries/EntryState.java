// Stand-in (not served here): an entry state with its controller (unknown library internals; the members the code uses).
package entries;

import java.util.HashMap;
import java.util.Map;

public class EntryState {
    public static class ItemTable {
        public final Map<Object, Object> items = new HashMap<>();
    }

    public static class Owner {
        public final ItemTable itemTable = new ItemTable();
    }

    public static class Controller {
        public final Owner owner = new Owner();
        public boolean changed;
        public int refreshes;

        public void refresh() {
            refreshes++;
            changed = false;
        }
    }

    public String currentKey;
    public final Controller controller = new Controller();
}
