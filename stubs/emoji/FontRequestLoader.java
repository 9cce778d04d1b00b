// Stand-in (not served here): androidx.emoji2's font-request metadata loader: its lock, executor and load call.
package emoji;

import java.util.concurrent.Executor;

public class FontRequestLoader {
    public final Object lock = new Object();
    public Executor executor;

    public void load(LoadCallback callback) {
        callback.onFailed(new IllegalStateException("no emoji font provider"));
    }
}
