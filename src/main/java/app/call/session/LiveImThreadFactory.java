/*
 * Creates daemon threads named by kind: kind 0 gets the coordinator name and any other value gets
 * the replacement-logout name. Because they are daemons, these threads never keep the JVM alive on
 * their own.
 */
package app.call.session;

import java.util.concurrent.ThreadFactory;

public final class LiveImThreadFactory implements ThreadFactory {
    public final int kind;

    public LiveImThreadFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Thread newThread(Runnable runnable) {
        switch (this.kind) {
            case 0: {
                Thread thread = new Thread(runnable, "live-im-coordinator");
                thread.setDaemon(true);
                return thread;
            }
            default: {
                Thread thread = new Thread(runnable, "live-im-replacement-logout");
                thread.setDaemon(true);
                return thread;
            }
        }
    }
}
