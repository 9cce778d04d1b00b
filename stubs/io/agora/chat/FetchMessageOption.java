// Stand-in for the Agora Chat SDK (not served here): options of a history fetch.
package io.agora.chat;

public class FetchMessageOption {
    private Conversation.SearchDirection direction = Conversation.SearchDirection.UP;
    private boolean save;

    public void setDirection(Conversation.SearchDirection direction) {
        this.direction = direction;
    }

    public Conversation.SearchDirection getDirection() {
        return direction;
    }

    public void setIsSave(boolean save) {
        this.save = save;
    }
}
