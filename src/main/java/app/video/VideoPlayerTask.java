package app.video;

/**
 * Runnable with several bodies, chosen by kind. 13: a video player's first frame did not come in
 * time. 9: an analytics collector's release (the collector holds nothing to free).
 */
public final class VideoPlayerTask implements Runnable {
    public final Object target;
    public final int kind;

    public VideoPlayerTask(Object target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 13) {
            VideoPlayer player = (VideoPlayer) target;
            if (player.ready || player.released) return;
            player.endBuffering();
            player.eventHandler.eventSink.error("VideoError", "Timed out waiting for the first frame", null);
        }
    }
}
