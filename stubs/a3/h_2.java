// Stand-in for the Flutter embedding's EventChannel.IncomingStreamRequestHandler.EventSinkImplementation
// (obfuscated name, as the app's video plugin uses it; not served): a marks the stream ended, b is
// the owning request handler; events go out only while this sink is the active one.
package a3;

import io.flutter.plugin.common.EventChannel;
import java.util.concurrent.atomic.AtomicBoolean;

public final class h_2 {
    public final AtomicBoolean a = new AtomicBoolean(false);
    public final B2.h_2 b;
    private final EventChannel.EventSink out;

    public h_2(B2.h_2 owner, EventChannel.EventSink out) {
        this.b = owner;
        this.out = out;
    }

    public void success(Object event) {
        if (a.get() || b.c.get() != this) return;
        out.success(event);
    }

    public void a(String errorCode, String errorMessage, String errorDetails) {
        if (a.get() || b.c.get() != this) return;
        out.error(errorCode, errorMessage, errorDetails);
    }
}
