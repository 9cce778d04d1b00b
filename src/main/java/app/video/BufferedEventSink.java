/*
 * Queues success values and errors in pending and forwards them to sink on each flush; while sink
 * is null nothing is delivered and items accumulate in order.
 */
package app.video;

import java.util.concurrent.atomic.AtomicReference;

/**
 * sink 设置之前到来的事件先 buffer 起来，sink 就绪后一次性 flush。
 */
public final class BufferedEventSink implements a3.g_2 {
    public final java.util.ArrayList<Object> pending = new java.util.ArrayList<>();
    public a3.h_2 sink;
    public final boolean done = false;

    @Override public void success(Object event) {
        if (!done) pending.add(event);
        // Flushing after every add means that once sink is set, each new event passes straight
        // through.
        flush();
    }
    public void error(String code, String message, String details) {
        // Errors are wrapped so they keep their place in the queue among success values.
        ErrorEvent e = new ErrorEvent(); e.code = code; e.message = message; e.details = details;
        if (!done) pending.add(e);
        flush();
    }
    public void flush() {
        if (sink == null) return;
        for (Object o : pending) {
            if (o instanceof EndMarker) {
                // 结束标记：流结束消息只发送一次，且仅当该 sink 仍是当前活动的 sink
                a3.h_2 s = sink;
                if (!s.a.getAndSet(true)) {
                    B2.h_2 owner = s.b;
                    if (((AtomicReference) owner.c).get() != s) {
                        continue;
                    }
                    a3.j target = (a3.j) owner.d;
                    target.a.k(target.b, null);
                }
                continue;
            }
            if (o instanceof ErrorEvent) {
                ErrorEvent e = (ErrorEvent) o;
                sink.a(e.code, e.message, e.details);
                continue;
            }
            sink.success(o);
        }
        // Cleared only after the whole pass, so queued items go out in arrival order.
        pending.clear();
    }
}
