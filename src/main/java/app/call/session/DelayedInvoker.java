package app.call.session;

import function.Action;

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
    public final void post(Action action) {
        this.owner.enqueue(new RoomStateLambda(this.delayMs, this.owner, action));
    }
}
