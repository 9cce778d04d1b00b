// Stand-in for the Flutter embedding (not served): the engine's messenger. Platform handlers are
// kept by channel name; the Dart side (the start console, the tests) sends through dispatch() and
// receives what the platform sends through its dartListener.
package io.flutter.embedding.engine.dart;

import android.os.Handler;
import android.os.Looper;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> handlers = new HashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    public DartListener dartListener;

    /** The Dart side: receives every message the platform sends, with its channel name. */
    public interface DartListener {
        void onMessage(String channel, ByteBuffer message, BinaryReply reply);
    }

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    @Override
    public void send(String channel, ByteBuffer message) {
        send(channel, message, null);
    }

    @Override
    public void send(String channel, ByteBuffer message, BinaryReply callback) {
        DartListener dart = dartListener;
        main.post(() -> {
            if (dart != null) dart.onMessage(channel, message, callback == null ? r -> { } : callback);
            else if (callback != null) callback.reply(null);
        });
    }

    /** The Dart side's message to a platform channel; an unhandled channel replies null. */
    public void dispatch(String channel, ByteBuffer message, BinaryReply reply) {
        main.post(() -> {
            BinaryMessageHandler handler = handlers.get(channel);
            if (handler == null) reply.reply(null);
            else handler.onMessage(message, reply);
        });
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        if (handler == null) handlers.remove(channel);
        else handlers.put(channel, handler);
    }
}
