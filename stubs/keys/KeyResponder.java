// Stand-in (not served here): Flutter's key-embedder responder: sends one key event.
package keys;

public interface KeyResponder {
    void sendKeyEvent(boolean isDown, long physicalKey, long logicalKey, long timestamp);
}
