// Stand-in for media3 1.4.0's ExoPlayerImpl (members as the app's inlined player code uses
// them; media3 is not served here; no decoding). The playlist arrives as internal message 17;
// prepare() opens the first item's URL on a worker thread (c0.MediaProbe) and the
// player goes idle(1) -> buffering(2) -> ready(3), reporting the first rendered frame, or back to
// idle with a player error. While ready and playWhenReady it is playing: the position follows the
// clock at the playback speed and the end of the duration ends playback (state 4), or starts over
// when repeating. Listeners are called on the looper that created the player.
package androidx.media3.exoplayer;

import android.media.AudioTrack;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Surface;
import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.util.HandlerWrapper;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;
import c0.MediaProbe;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class ExoPlayerImpl {
    private static final Object PLACEHOLDER_UID = new Object();
    private static final int MSG_PREPARE = 0, MSG_SET_MEDIA_SOURCES = 17;

    private final Handler handler;
    /** Released. */
    public boolean playerReleased;
    /** Audio attributes. */
    public AudioAttributes audioAttributes;
    /** Listener set. */
    public final ListenerSet listeners = new ListenerSet();
    /** Audio focus manager. */
    public final AudioFocusManager audioFocusManager;
    /** Track selector and audio-becoming-noisy manager: nothing to select or watch here. */
    public final Part trackSelector = new Part();
    public final Part audioBecomingNoisyManager = new Part();
    /** Playback info. */
    public PlaybackInfo playbackInfo;
    /** Media source factory. */
    public final w0.y_2 mediaSourceFactory;
    /** Pending operation acknowledgements. */
    public int pendingOperationAcks;
    /** Playlist entries. */
    public final ArrayList mediaSourceHolderSnapshots = new ArrayList();
    public w0.Y_2 shuffleOrder = new w0.Y_2(new int[0], new Random());
    /** Lazy preparation. */
    public final boolean useLazyPreparation = false;
    /** Internal player. */
    public final Internal internalPlayer;
    public AudioTrack keepSessionIdAudioTrack;
    /** Playback-info update handler. */
    public final HandlerWrapper playbackInfoUpdateHandler;
    /** Bandwidth meter and analytics collector. */
    public final BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    public final DefaultAnalyticsCollector analyticsCollector;
    /** A surface the player made itself (none: the app passes its own). */
    public Surface ownedSurface;
    /** Video size. */
    public VideoSize videoSize = new VideoSize(0, 0, 0);

    private Surface videoOutput;
    private int surfaceWidth = -1, surfaceHeight = -1;
    private List<g0.Y_2> playlist = new ArrayList<>();
    private boolean playWhenReady, playing, firstFrameRendered;
    private long durationMs, positionMs, anchorMs, bufferedMs;
    private float speed = 1f, volume = 1f;
    private int repeatMode;
    private final Runnable endOfMedia = this::reachEnd;

    public ExoPlayerImpl(g0.o_2 builder) {
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        handler = new Handler(looper);
        mediaSourceFactory = builder.mediaSourceFactorySupplier.a;
        audioFocusManager = new AudioFocusManager(builder.context, this);
        playbackInfoUpdateHandler = new HandlerWrapper(handler);
        analyticsCollector = new DefaultAnalyticsCollector(playbackInfoUpdateHandler);
        // Internal messages run on the same looper as the application side, whereas media3 runs
        // its internal player on a separate playback thread.
        internalPlayer = new Internal(new Handler(looper, message -> {
            handleInternal(message.what, message.obj);
            return true;
        }));
        ((DefaultBandwidthMeter) bandwidthMeter).eventDispatcher.handlersAndListeners.add(new A0.c_2(handler, analyticsCollector));
        playbackInfo = new PlaybackInfo(new PlaylistTimeline(new ArrayList(), shuffleOrder), new PlaybackInfo.Id(PLACEHOLDER_UID), 1);
    }

    /**
     * Empty in this stub, whereas media3 checks that the calling thread is the application
     * looper's thread.
     */
    public void verifyApplicationThread() {
    }

    /**
     * Only records the surface, and nothing is ever drawn on it; media3 would also report a
     * surface size change here.
     */
    public void setVideoSurface(Surface surface) {
        videoOutput = surface;
    }

    public void maybeNotifySurfaceSizeChanged(int width, int height) {
        if (width == surfaceWidth && height == surfaceHeight) return;
        surfaceWidth = width;
        surfaceHeight = height;
        listeners.sendEvent(24, listener -> ((Player.Listener) listener).onSurfaceSizeChanged(width, height));
    }

    /** sendRendererMessage: no renderers here. */
    public void sendRendererMessage(AudioAttributes audioAttributes, int trackType, int messageType) {
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void updatePlayWhenReady(int playerCommand, int reason, boolean playWhenReady) {
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady && playerCommand != -1;
        update(playbackInfo);
    }

    public int getCurrentWindowIndexInternal(PlaybackInfo playbackInfo) {
        return 0;
    }

    /** getCurrentPosition (ms) */
    public long getCurrentPosition() {
        if (!playing) return positionMs;
        long position = positionMs + (long) ((SystemClock.elapsedRealtime() - anchorMs) * speed);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    public PlaybackInfo maskTimelineAndPosition(PlaybackInfo playbackInfo, PlaylistTimeline timeline, Pair periodPosition) {
        Object uid = periodPosition == null || periodPosition.first == null ? PLACEHOLDER_UID : periodPosition.first;
        return playbackInfo.copy(timeline, new PlaybackInfo.Id(uid), playbackInfo.playbackState);
    }

    public Pair maskWindowPositionMsOrGetPeriodPositionUs(PlaylistTimeline timeline, int windowIndex, long windowPositionMs) {
        Object uid = windowIndex >= 0 && windowIndex < timeline.windowCount ? timeline.entries.get(windowIndex).uid : null;
        return Pair.create(uid, windowPositionMs);
    }

    public void updatePlaybackInfo(PlaybackInfo playbackInfo, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionUs, int ignored) {
        update(playbackInfo);
    }

    public long getCurrentPositionUsInternal(PlaybackInfo playbackInfo) {
        return Util.msToUs(getCurrentPosition());
    }

    public void prepare() {
        if (playbackInfo.playbackState != 1) return;
        update(playbackInfo.copyWithPlaybackState(playbackInfo.timeline.isEmpty() ? 4 : 2));
        internalPlayer.handler.obtainMessage(MSG_PREPARE, null).sendToTarget();
    }

    public void seekTo(int mediaItemIndex, long positionMs) {
        if (positionMs == C.TIME_UNSET) positionMs = 0;
        this.positionMs = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        anchorMs = SystemClock.elapsedRealtime();
        update(playbackInfo.playbackState == 4 ? playbackInfo.copyWithPlaybackState(3) : playbackInfo);
    }

    /**
     * Always 0, as is getCurrentWindowIndexInternal, because only the first playlist entry is
     * opened; media3 reports the current item.
     */
    public int getCurrentMediaItemIndex() {
        return 0;
    }

    /** getDuration (ms) */
    public long getDuration() {
        return durationMs;
    }

    /** getBufferedPosition (ms) */
    public long getBufferedPosition() {
        return bufferedMs;
    }

    /**
     * Only stores the mode, and no repeat-mode event reaches listeners as it would in media3.
     */
    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    /**
     * Neither clamps to 0..1 nor skips an unchanged value, whereas media3 does both before sending
     * onVolumeChanged.
     */
    public void setVolume(float volume) {
        this.volume = volume;
        listeners.sendEvent(22, listener -> ((Player.Listener) listener).onVolumeChanged(volume));
    }

    public float getVolume() {
        return volume;
    }

    public void setPlaybackSpeed(float speed) {
        positionMs = getCurrentPosition();
        anchorMs = SystemClock.elapsedRealtime();
        this.speed = speed;
        update(playbackInfo);
    }

    private void handleInternal(int what, Object obj) {
        if (playerReleased) return;
        if (what == MSG_SET_MEDIA_SOURCES) {
            playlist = new ArrayList<>(((g0.F_2) obj).holders);
        } else if (what == MSG_PREPARE && !playlist.isEmpty()) {
            Z.v_2 local = playlist.get(0).mediaSource.mediaItem.localConfiguration;
            Uri uri = local == null ? null : local.uri;
            new Thread(() -> {
                try {
                    if (uri == null) throw new IOException("No URI");
                    MediaProbe probe = MediaProbe.open(uri.toString(), null);
                    handler.post(() -> opened(probe));
                } catch (IOException | RuntimeException e) {
                    handler.post(() -> failed(e));
                }
            }, "exo-prepare").start();
        }
    }

    private void opened(MediaProbe probe) {
        if (playerReleased || playbackInfo.playbackState != 2) return;
        durationMs = probe.durationMs;
        bufferedMs = probe.durationMs;
        videoSize = new VideoSize(probe.width, probe.height, 0);
        VideoSize size = videoSize;
        listeners.sendEvent(25, listener -> ((Player.Listener) listener).onVideoSizeChanged(size));
        update(playbackInfo.copyWithPlaybackState(3));
        // The first frame is reported as soon as a surface is set and the header is read, since
        // nothing is decoded.
        if (!firstFrameRendered && videoOutput != null) {
            firstFrameRendered = true;
            listeners.sendEvent(26, listener -> ((Player.Listener) listener).onRenderedFirstFrame());
        }
    }

    private void failed(Exception cause) {
        if (playerReleased) return;
        // Only the exception MediaProbe throws for HTTP status 400 or more gets 2004
        // (ERROR_CODE_IO_BAD_HTTP_STATUS); every other failure becomes 2001, where media3 chooses
        // finer codes.
        int code = cause instanceof e0.x_2 ? 2004 : 2001;
        PlaybackException error = new PlaybackException("Source error", cause, code);
        listeners.queueEvent(10, listener -> ((Player.Listener) listener).onPlayerErrorChanged(error));
        listeners.queueEvent(10, listener -> ((Player.Listener) listener).onPlayerError(error));
        listeners.flushEvents();
        update(playbackInfo.copyWithPlaybackState(1));
    }

    private void reachEnd() {
        // Any nonzero mode restarts the item from 0 with no position discontinuity or media item
        // transition event.
        if (repeatMode != 0) {
            positionMs = 0;
            anchorMs = SystemClock.elapsedRealtime();
            update(playbackInfo);
            return;
        }
        positionMs = durationMs;
        update(playbackInfo.copyWithPlaybackState(4));
    }

    /** Takes the new playback info, tells listeners what changed and keeps the end-of-media timer. */
    private void update(PlaybackInfo playbackInfo) {
        int oldState = this.playbackInfo.playbackState;
        this.playbackInfo = playbackInfo;
        boolean isPlaying = playbackInfo.playbackState == 3 && playWhenReady && !playerReleased;
        boolean playingChanged = isPlaying != playing;
        if (playingChanged) {
            positionMs = getCurrentPosition();
            anchorMs = SystemClock.elapsedRealtime();
            playing = isPlaying;
        }
        handler.removeCallbacks(endOfMedia);
        if (playing && durationMs > 0) handler.postDelayed(endOfMedia, (long) ((durationMs - getCurrentPosition()) / speed));
        if (oldState != playbackInfo.playbackState) listeners.queueEvent(4, listener -> ((Player.Listener) listener).onPlaybackStateChanged(playbackInfo.playbackState));
        if (playingChanged) listeners.queueEvent(7, listener -> ((Player.Listener) listener).onIsPlayingChanged(isPlaying));
        listeners.flushEvents();
    }

    /** A component with nothing to do here: a() releases, b() disables, b(attributes) sets them. */
    public static final class Part {
        public void a() {
        }

        public void b() {
        }

        public void b(AudioAttributes audioAttributes) {
        }
    }

    /** ExoPlayerImplInternal: handler is its message handler, release() releases it. */
    public static final class Internal {
        public final HandlerWrapper handler;

        Internal(Handler handler) {
            this.handler = new HandlerWrapper(handler);
        }

        /**
         * Always returns true and drops queued messages at once, whereas media3 waits for its
         * playback thread.
         */
        public boolean release() {
            handler.handler.removeCallbacksAndMessages(null);
            return true;
        }
    }
}
