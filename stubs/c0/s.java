// Stand-in for media3's HandlerWrapper (obfuscated name; media3 is not served here): a is the
// wrapped Handler; a(what, obj).b() sends a message, c(runnable) posts.
package c0;

import android.os.Handler;

public final class s {
    public final Handler a;

    public s(Handler handler) {
        this.a = handler;
    }

    public Msg a(int what, Object obj) {
        return new Msg(a.obtainMessage(what, obj));
    }

    public boolean c(Runnable runnable) {
        return a.post(runnable);
    }

    public static final class Msg {
        private final android.os.Message message;

        Msg(android.os.Message message) {
            this.message = message;
        }

        /** sendToTarget */
        public void b() {
            message.sendToTarget();
        }
    }
}
