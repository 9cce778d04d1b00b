// Stand-in for media3's ListenerSet (obfuscated name; media3 is not served here): a adds a
// listener, c queues an event for every listener, b delivers the queued events in order, e queues
// and delivers, d releases the set. Events are c0.g_2.
package c0;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public final class j {
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();
    private boolean released;

    public void a(Object listener) {
        if (!released) listeners.add(listener);
    }

    public void c(int eventFlag, g_2 event) {
        for (Object listener : listeners) queued.add(() -> event.invoke(listener));
    }

    public void b() {
        Runnable next;
        while ((next = queued.poll()) != null) next.run();
    }

    public void e(int eventFlag, g_2 event) {
        c(eventFlag, event);
        b();
    }

    public void d() {
        listeners.clear();
        queued.clear();
        released = true;
    }
}
