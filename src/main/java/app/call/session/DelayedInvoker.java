package app.call.session;

import kotlin.jvm.functions.Function0;

public final class DelayedInvoker {
    public final long listenerGeneration;
    public final ChatRoomClient owner;

    public DelayedInvoker(ChatRoomClient owner, long listenerGeneration) {
        this.owner = owner;
        this.listenerGeneration = listenerGeneration;
    }

    /**
     * Queues the action on the owner, bundled with this invoker's listenerGeneration.
     */
    public final void post(Function0<?> action) {
        this.owner.post(new RoomStateLambda(this.listenerGeneration, this.owner, action));
    }
}
