// Stand-in for media3's PlaybackInfo (obfuscated name; media3 is not served here): a the timeline,
// b the playing period's id, e the playback state (1 idle, 2 buffering, 3 ready, 4 ended), p
// sleeping for offload, q/r/s buffered position, buffered duration and position (us).
package g0;

public final class a0_2 {
    public final f0_2 a;
    public final Id b;
    public final int e;
    public final boolean p;
    public long q;
    public long r;
    public long s;

    public a0_2(f0_2 timeline, Id periodId, int playbackState) {
        this.a = timeline;
        this.b = periodId;
        this.e = playbackState;
        this.p = false;
    }

    /** A copy with the position estimated now. */
    public a0_2 a() {
        return copy(a, b, e);
    }

    /** A copy in another playback state. */
    public a0_2 g(int playbackState) {
        return copy(a, b, playbackState);
    }

    /** A copy with the given loading period. */
    public a0_2 b(Id loadingPeriodId) {
        return copy(a, b, e);
    }

    a0_2 copy(f0_2 timeline, Id periodId, int playbackState) {
        a0_2 info = new a0_2(timeline, periodId, playbackState);
        info.q = q;
        info.r = r;
        info.s = s;
        return info;
    }

    /** MediaPeriodId: a is the period uid. */
    public static final class Id {
        public final Object a;

        public Id(Object periodUid) {
            this.a = periodUid;
        }
    }
}
