// Stand-in (not served here): a media3 internal (obfuscated name): ListenerSet.Event, one event sent to a listener.
package c0;

public interface g_2 {
    void invoke(Object listener);
}
