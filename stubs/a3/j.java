// Stand-in for the Flutter embedding's EventChannel (obfuscated name, as the app's video plugin
// reads it; not served): a sends on the messenger (k = send), b is the channel name.
package a3;

import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;

public final class j {
    public final Sender a;
    public final String b;
    public final BinaryMessenger messenger;

    public j(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.a = messenger::send;
        this.b = name;
    }

    public interface Sender {
        void k(String channel, ByteBuffer message);
    }
}
