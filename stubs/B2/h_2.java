// Stand-in for the Flutter embedding's EventChannel.IncomingStreamRequestHandler (obfuscated name,
// as the app's video plugin uses it; not served): d is the channel; a listen from the Dart side
// makes a new active sink (c) and hands it to the listener, a cancel clears it.
package B2;

import io.flutter.plugin.common.EventChannel;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

public final class h_2 implements EventChannel.StreamHandler {
    public final AtomicReference<a3.h_2> c = new AtomicReference<>();
    public final a3.j d;
    private final Consumer<a3.h_2> onSink;

    public h_2(a3.j channel, Consumer<a3.h_2> onSink) {
        this.d = channel;
        this.onSink = onSink;
        new EventChannel(channel.messenger, channel.b).setStreamHandler(this);
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        a3.h_2 sink = new a3.h_2(this, events);
        c.set(sink);
        onSink.accept(sink);
    }

    @Override
    public void onCancel(Object arguments) {
        c.set(null);
        onSink.accept(null);
    }
}
