/*
 * Orders three unrelated element types, chosen by kind. Kind 0 sorts ChatMessage by message time
 * ascending, kind 1 sorts RecyclerTask by the rules below, and any other kind sorts
 * ClientDomainItem by ascending priority. Elements of the wrong type for the kind throw
 * ClassCastException.
 */
package app.call.session;

import io.agora.chat.ChatMessage;

import java.util.Comparator;

import app.domain.ClientDomainItem;
import recycler.RecyclerTask;

public final class MessageComparator implements Comparator {
    public final int kind;

    public MessageComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object left, Object right) {
        switch (this.kind) {
            case 0: {
                return Long.compare(((ChatMessage) left).getMsgTime(), ((ChatMessage) right).getMsgTime());
            }
            case 1: {
                // Tasks without a view go last, urgent ones first, then higher weight, then shorter distance.
                RecyclerTask leftTask = (RecyclerTask) left;
                RecyclerTask rightTask = (RecyclerTask) right;
                if ((leftTask.recyclerView != null ? 1 : 0) != (rightTask.recyclerView != null ? 1 : 0)) {
                    if (leftTask.recyclerView == null) return 1;
                    return -1;
                }
                if (leftTask.urgent != rightTask.urgent) {
                    if (!leftTask.urgent) return 1;
                    return -1;
                }
                // Right minus left puts higher weight first: a left weight of 3 and a right weight
                // of 7 give 4, so left sorts after right.
                int weightDiff = rightTask.weight - leftTask.weight;
                if (weightDiff != 0) {
                    return weightDiff;
                }
                int distanceDiff = leftTask.distance - rightTask.distance;
                if (distanceDiff == 0) return 0;
                return distanceDiff;
            }
        }
        // Reached for every kind other than 0 and 1.
        return Long.compare(((ClientDomainItem) left).priority, ((ClientDomainItem) right).priority);
    }
}
