// Stand-in for media3's PlaybackInfo (media3 is not served here): the timeline, the playing period's
// id, the playback state (1 idle, 2 buffering, 3 ready, 4 ended), sleeping for offload, buffered
// position, buffered duration and position (us).
package androidx.media3.exoplayer;

public final class PlaybackInfo {
    public final PlaylistTimeline timeline;
    public final Id periodId;
    public final int playbackState;
    public final boolean sleepingForOffload;
    public long bufferedPositionUs;
    public long totalBufferedDurationUs;
    public long positionUs;

    public PlaybackInfo(PlaylistTimeline timeline, Id periodId, int playbackState) {
        this.timeline = timeline;
        this.periodId = periodId;
        this.playbackState = playbackState;
        this.sleepingForOffload = false;
    }

    /** A copy with the position estimated now. */
    public PlaybackInfo copyWithEstimatedPosition() {
        return copy(timeline, periodId, playbackState);
    }

    /** A copy in another playback state. */
    public PlaybackInfo copyWithPlaybackState(int playbackState) {
        return copy(timeline, periodId, playbackState);
    }

    /** A copy with the given loading period. */
    public PlaybackInfo copyWithLoadingMediaPeriodId(Id loadingPeriodId) {
        return copy(timeline, periodId, playbackState);
    }

    PlaybackInfo copy(PlaylistTimeline timeline, Id periodId, int playbackState) {
        PlaybackInfo info = new PlaybackInfo(timeline, periodId, playbackState);
        info.bufferedPositionUs = bufferedPositionUs;
        info.totalBufferedDurationUs = totalBufferedDurationUs;
        info.positionUs = positionUs;
        return info;
    }

    /** MediaPeriodId: periodUid is the period uid. */
    public static final class Id {
        public final Object periodUid;

        public Id(Object periodUid) {
            this.periodUid = periodUid;
        }
    }
}
