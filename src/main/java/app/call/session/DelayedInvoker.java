package app.call.session;

import kotlin.jvm.functions.Function0;

public final class DelayedInvoker {
    public final long delayMs;
    public final ChatRoomClient owner;

    public DelayedInvoker(ChatRoomClient owner, long delayMs) {
        this.owner = owner;
        this.delayMs = delayMs;
    }

    /**
     * Queues the action on the owner, bundled with this invoker's delayMs.
     */
    public final void post(Function0<?> action) {
        this.owner.post(new RoomStateLambda(this.delayMs, this.owner, action));
    }
}
