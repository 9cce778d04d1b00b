// Stand-in (not served here): a source of entry items (unknown library internals).
package entries;

public interface EntrySource {
    Object createItem();

    Object itemId();
}
