package app.call.session;

import io.agora.ConnectionListener;
import io.agora.chat.LoginExtensionInfo;

import callbacks.ConnectionListenerDefaults;
import function.Action;

/**
 * Forwards connection events to a DelayedInvoker, but only for the login generation it was created
 * with.
 */
public final class ConnectionStateListener implements ConnectionListener {
    public final long generation;
    public final LoginSession session;
    public final DelayedInvoker target;

    public ConnectionStateListener(LoginSession session, long generation, DelayedInvoker target) {
        this.session = session;
        this.generation = generation;
        this.target = target;
    }

    /**
     * Drops events once the session has stopped or a newer generation has started, so listeners
     * from an earlier login cannot act on the current one.
     */
    public final void dispatch(Action action) {
        if (this.session.stopped.get()) {
            return;
        }
        if (this.generation != this.session.generation) {
            return;
        }
        action.invoke();
    }

    @Override
    public final void onConnected() {
        this.dispatch(new MethodReference(0, (Object) this.target, DelayedInvoker.class, "onConnected", "onConnected()V", 0, 0));
    }

    @Override
    public final void onDisconnected(int code) {
        this.dispatch(new ConnectionCodeAction(this.target, code, 0));
    }

    @Override
    public final void onLogout(int code) {
        // Overloads without their own handling delegate to ConnectionListenerDefaults.
        ConnectionListenerDefaults.onLogout(this, code);
    }

    @Override
    public final void onLogout(int code, LoginExtensionInfo loginExtensionInfo) {
        ConnectionListenerDefaults.onLogout(this, code, loginExtensionInfo);
    }

    @Override
    public final void onLogout(int code, String reason) {
        // Logout and disconnect pass their code through ConnectionCodeAction, told apart by the
        // last argument.
        this.dispatch(new ConnectionCodeAction(this.target, code, 1));
    }

    @Override
    public final void onOfflineMessageSyncFinish() {
        ConnectionListenerDefaults.onOfflineMessageSyncFinish(this);
    }

    @Override
    public final void onOfflineMessageSyncStart() {
        ConnectionListenerDefaults.onOfflineMessageSyncStart(this);
    }

    @Override
    public final void onTokenExpired() {
        this.dispatch(new MethodReference(0, (Object) this.target, DelayedInvoker.class, "onTokenExpired", "onTokenExpired()V", 0, 1));
    }

    @Override
    public final void onTokenWillExpire() {
        this.dispatch(new MethodReference(0, (Object) this.target, DelayedInvoker.class, "onTokenWillExpire", "onTokenWillExpire()V", 0, 2));
    }
}
