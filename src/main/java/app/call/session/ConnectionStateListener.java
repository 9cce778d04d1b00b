/*
 * Forwards SDK connection events to a DelayedInvoker as small action objects, but only while the
 * owning ChatRoomManager is running and is still on the generation this listener was built for.
 * Each handled event is wrapped in ChatActionFunction with an event index, or in CallbackAction
 * with the code and a logout flag, and is passed through dispatch. Events without their own
 * handling fall back to the interface defaults.
 */
package app.call.session;

import io.agora.ConnectionListener;
import io.agora.chat.LoginExtensionInfo;

import kotlin.jvm.functions.Function0;

public final class ConnectionStateListener implements ConnectionListener {
    public final long generation;
    public final ChatRoomManager session;
    public final DelayedInvoker target;

    public ConnectionStateListener(ChatRoomManager session, long generation, DelayedInvoker target) {
        this.session = session;
        this.generation = generation;
        this.target = target;
    }

    /**
     * Drops the event once the session is stopped or has moved on to a newer generation, so a
     * listener left over from an earlier connection cannot act on the current one; the check runs
     * on every event, not once at registration.
     */
    public final void dispatch(Function0<?> action) {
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
        this.dispatch(new ChatActionFunction(0, this.target));
    }

    @Override
    public final void onDisconnected(int code) {
        this.dispatch(new CallbackAction(this.target, code, 0));
    }

    @Override
    public final void onLogout(int code) {
        // Overloads without their own handling keep the listener's default.
        ConnectionListener.super.onLogout(code);
    }

    @Override
    public final void onLogout(int code, LoginExtensionInfo loginExtensionInfo) {
        ConnectionListener.super.onLogout(code, loginExtensionInfo);
    }

    @Override
    public final void onLogout(int code, String reason) {
        // Logout and disconnect pass their code through CallbackAction, told apart by the
        // last argument.
        this.dispatch(new CallbackAction(this.target, code, 1));
    }

    @Override
    public final void onOfflineMessageSyncFinish() {
        ConnectionListener.super.onOfflineMessageSyncFinish();
    }

    @Override
    public final void onOfflineMessageSyncStart() {
        ConnectionListener.super.onOfflineMessageSyncStart();
    }

    @Override
    public final void onTokenExpired() {
        this.dispatch(new ChatActionFunction(1, this.target));
    }

    @Override
    public final void onTokenWillExpire() {
        this.dispatch(new ChatActionFunction(2, this.target));
    }
}
