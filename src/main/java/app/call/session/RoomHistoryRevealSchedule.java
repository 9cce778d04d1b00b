/*
 * Value holder pairing a list of per-message delays with one completion delay. equals, hashCode
 * and toString all cover both fields, so two schedules with equal lists and equal delays compare
 * equal.
 */
package app.call.session;

import java.util.List;


public final class RoomHistoryRevealSchedule {
    public final long completionDelayMs;
    public final List<Long> messageDelaysMs;

    public RoomHistoryRevealSchedule(long completionDelayMs, List<Long> messageDelaysMs) {
        this.messageDelaysMs = messageDelaysMs;
        this.completionDelayMs = completionDelayMs;
    }

    @Override
    public final boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof RoomHistoryRevealSchedule)) return false;
        RoomHistoryRevealSchedule other = (RoomHistoryRevealSchedule) object;
        if (!this.messageDelaysMs.equals(other.messageDelaysMs)) return false;
        if (this.completionDelayMs != other.completionDelayMs) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int n = this.messageDelaysMs.hashCode();
        long l = this.completionDelayMs;
        // Folds the long into an int the way Long.hashCode does, then mixes it with the list hash
        // by 31. For example, an empty list (hash 1) with a delay of 500 gives 31 + 500 = 531.
        return n * 31 + (int) (l ^ l >>> 32);
    }

    @Override
    public final String toString() {
        return new StringBuilder("RoomHistoryRevealSchedule(messageDelaysMs=").append(this.messageDelaysMs).append(", completionDelayMs=").append(this.completionDelayMs).append(')').toString();
    }
}
