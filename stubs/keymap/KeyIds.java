// Stand-in (not served here): Flutter's key-embedder ids of one key.
package keymap;

public class KeyIds {
    public long physicalKey;
    public long logicalKey;
}
