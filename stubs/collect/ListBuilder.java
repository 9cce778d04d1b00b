// Stand-in (not served here): Guava's ImmutableList.Builder, as far as the code uses it.
package collect;

import java.util.ArrayList;
import java.util.List;

public class ListBuilder {
    private final List<Object> items = new ArrayList<>();

    public ListBuilder add(Object item) {
        items.add(item);
        return this;
    }

    public FrozenList build() {
        return FrozenList.copyOf(items);
    }
}
