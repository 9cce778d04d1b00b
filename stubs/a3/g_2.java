// Stand-in for the Flutter embedding's EventChannel.EventSink (obfuscated name, as the app's video
// plugin implements it; not served).
package a3;

public interface g_2 {
    void success(Object event);
}
