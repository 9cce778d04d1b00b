// Stand-in for media3's ListenerSet (media3 is not served here): add adds a listener, queueEvent
// queues an event for every listener, flushEvents delivers the queued events in order, sendEvent
// queues and delivers, release releases the set. Events are c0.g_2.
package androidx.media3.common.util;

import java.util.ArrayDeque;
import java.util.concurrent.CopyOnWriteArraySet;

public final class ListenerSet {
    private final CopyOnWriteArraySet<Object> listeners = new CopyOnWriteArraySet<>();
    private final ArrayDeque<Runnable> queued = new ArrayDeque<>();
    private boolean released;

    public void add(Object listener) {
        if (!released) listeners.add(listener);
    }

    public void queueEvent(int eventFlag, c0.g_2 event) {
        for (Object listener : listeners) queued.add(() -> event.invoke(listener));
    }

    public void flushEvents() {
        Runnable next;
        while ((next = queued.poll()) != null) next.run();
    }

    public void sendEvent(int eventFlag, c0.g_2 event) {
        queueEvent(eventFlag, event);
        flushEvents();
    }

    public void release() {
        listeners.clear();
        queued.clear();
        released = true;
    }
}
