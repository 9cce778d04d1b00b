// Stand-in for media3 1.4.0's ExoPlayerImpl (obfuscated member names, as the app's inlined
// player code uses them; media3 is not served here; no decoding). The playlist arrives as internal
// message 17; G() (prepare) opens the first item's URL on a worker thread (c0.MediaProbe) and the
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
import androidx.media3.common.VideoSize;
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
    public boolean X;
    /** Audio attributes. */
    public AudioAttributes R;
    /** Listener set. */
    public final ListenerSet l = new ListenerSet();
    /** Audio focus manager. */
    public final AudioFocusManager y;
    /** Track selector and audio-becoming-noisy manager: nothing to select or watch here. */
    public final Part h = new Part();
    public final Part x = new Part();
    /** Playback info. */
    public PlaybackInfo a0;
    /** Media source factory. */
    public final w0.y_2 q;
    /** Pending operation acknowledgements. */
    public int D;
    /** Playlist entries. */
    public final ArrayList o = new ArrayList();
    public w0.Y_2 H = new w0.Y_2(new int[0], new Random());
    /** Lazy preparation. */
    public final boolean p = false;
    /** Internal player. */
    public final Internal k;
    public AudioTrack L;
    /** Playback-info update handler. */
    public final c0.s i;
    /** Bandwidth meter and analytics collector. */
    public final BandwidthMeter t = new DefaultBandwidthMeter();
    public final DefaultAnalyticsCollector r;
    /** A surface the player made itself (none: the app passes its own). */
    public Surface N;
    /** Video size. */
    public VideoSize Y = new VideoSize(0, 0, 0);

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
        q = builder.d.a;
        y = new AudioFocusManager(builder.context, this);
        i = new c0.s(handler);
        r = new DefaultAnalyticsCollector(i);
        k = new Internal(new Handler(looper, message -> {
            handleInternal(message.what, message.obj);
            return true;
        }));
        ((DefaultBandwidthMeter) t).b.b.add(new A0.c_2(handler, r));
        a0 = new PlaybackInfo(new PlaylistTimeline(new ArrayList(), H), new PlaybackInfo.Id(PLACEHOLDER_UID), 1);
    }

    /** verifyApplicationThread */
    public void N() {
    }

    /** setVideoSurface */
    public void I(Surface surface) {
        videoOutput = surface;
    }

    /** maybeNotifySurfaceSizeChanged */
    public void F(int width, int height) {
        if (width == surfaceWidth && height == surfaceHeight) return;
        surfaceWidth = width;
        surfaceHeight = height;
        l.sendEvent(24, listener -> ((Z.K_2) listener).A(width, height));
    }

    /** sendRendererMessage: no renderers here. */
    public void H(AudioAttributes audioAttributes, int trackType, int messageType) {
    }

    /** getPlayWhenReady */
    public boolean A() {
        return playWhenReady;
    }

    /** updatePlayWhenReady */
    public void K(int playerCommand, int reason, boolean playWhenReady) {
        positionMs = v();
        anchorMs = SystemClock.elapsedRealtime();
        this.playWhenReady = playWhenReady && playerCommand != -1;
        update(a0);
    }

    /** getCurrentWindowIndexInternal */
    public int y(PlaybackInfo playbackInfo) {
        return 0;
    }

    /** getCurrentPosition (ms) */
    public long v() {
        if (!playing) return positionMs;
        long position = positionMs + (long) ((SystemClock.elapsedRealtime() - anchorMs) * speed);
        return durationMs > 0 ? Math.min(position, durationMs) : position;
    }

    /** maskTimelineAndPosition */
    public PlaybackInfo D(PlaybackInfo playbackInfo, PlaylistTimeline timeline, Pair periodPosition) {
        Object uid = periodPosition == null || periodPosition.first == null ? PLACEHOLDER_UID : periodPosition.first;
        return playbackInfo.copy(timeline, new PlaybackInfo.Id(uid), playbackInfo.playbackState);
    }

    /** maskWindowPositionMsOrGetPeriodPositionUs */
    public Pair E(PlaylistTimeline timeline, int windowIndex, long windowPositionMs) {
        Object uid = windowIndex >= 0 && windowIndex < timeline.windowCount ? timeline.entries.get(windowIndex).uid : null;
        return Pair.create(uid, windowPositionMs);
    }

    /** updatePlaybackInfo */
    public void L(PlaybackInfo playbackInfo, int timelineChangeReason, boolean positionDiscontinuity,
            int discontinuityReason, long discontinuityWindowStartPositionUs, int ignored) {
        update(playbackInfo);
    }

    /** getCurrentPositionUsInternal */
    public long w(PlaybackInfo playbackInfo) {
        return Util.msToUs(v());
    }

    /** prepare */
    public void G() {
        if (a0.playbackState != 1) return;
        update(a0.copyWithPlaybackState(a0.timeline.isEmpty() ? 4 : 2));
        k.r.a(MSG_PREPARE, null).b();
    }

    /** seekTo(mediaItemIndex, positionMs) */
    public void n(int mediaItemIndex, long positionMs) {
        if (positionMs == C.TIME_UNSET) positionMs = 0;
        this.positionMs = Math.max(0, durationMs > 0 ? Math.min(positionMs, durationMs) : positionMs);
        anchorMs = SystemClock.elapsedRealtime();
        update(a0.playbackState == 4 ? a0.copyWithPlaybackState(3) : a0);
    }

    /** getCurrentMediaItemIndex */
    public int u() {
        return 0;
    }

    /** getDuration (ms) */
    public long z() {
        return durationMs;
    }

    /** getBufferedPosition (ms) */
    public long q() {
        return bufferedMs;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void setVolume(float volume) {
        this.volume = volume;
        l.sendEvent(22, listener -> ((Z.K_2) listener).s(volume));
    }

    public float getVolume() {
        return volume;
    }

    public void setPlaybackSpeed(float speed) {
        positionMs = v();
        anchorMs = SystemClock.elapsedRealtime();
        this.speed = speed;
        update(a0);
    }

    private void handleInternal(int what, Object obj) {
        if (X) return;
        if (what == MSG_SET_MEDIA_SOURCES) {
            playlist = new ArrayList<>(((g0.F_2) obj).holders);
        } else if (what == MSG_PREPARE && !playlist.isEmpty()) {
            Z.v_2 local = playlist.get(0).a.mediaItem.localConfiguration;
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
        if (X || a0.playbackState != 2) return;
        durationMs = probe.durationMs;
        bufferedMs = probe.durationMs;
        Y = new VideoSize(probe.width, probe.height, 0);
        VideoSize size = Y;
        l.sendEvent(25, listener -> ((Z.K_2) listener).B(size));
        update(a0.copyWithPlaybackState(3));
        if (!firstFrameRendered && videoOutput != null) {
            firstFrameRendered = true;
            l.sendEvent(26, listener -> ((Z.K_2) listener).l());
        }
    }

    private void failed(Exception cause) {
        if (X) return;
        int code = cause instanceof e0.x_2 ? 2004 : 2001;
        PlaybackException error = new PlaybackException("Source error", cause, code);
        l.queueEvent(10, listener -> ((Z.K_2) listener).w(error));
        l.queueEvent(10, listener -> ((Z.K_2) listener).e(error));
        l.flushEvents();
        update(a0.copyWithPlaybackState(1));
    }

    private void reachEnd() {
        if (repeatMode != 0) {
            positionMs = 0;
            anchorMs = SystemClock.elapsedRealtime();
            update(a0);
            return;
        }
        positionMs = durationMs;
        update(a0.copyWithPlaybackState(4));
    }

    /** Takes the new playback info, tells listeners what changed and keeps the end-of-media timer. */
    private void update(PlaybackInfo playbackInfo) {
        int oldState = a0.playbackState;
        a0 = playbackInfo;
        boolean isPlaying = playbackInfo.playbackState == 3 && playWhenReady && !X;
        boolean playingChanged = isPlaying != playing;
        if (playingChanged) {
            positionMs = v();
            anchorMs = SystemClock.elapsedRealtime();
            playing = isPlaying;
        }
        handler.removeCallbacks(endOfMedia);
        if (playing && durationMs > 0) handler.postDelayed(endOfMedia, (long) ((durationMs - v()) / speed));
        if (oldState != playbackInfo.playbackState) l.queueEvent(4, listener -> ((Z.K_2) listener).t(playbackInfo.playbackState));
        if (playingChanged) l.queueEvent(7, listener -> ((Z.K_2) listener).E(isPlaying));
        l.flushEvents();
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

    /** ExoPlayerImplInternal: r is its message handler, w() releases it. */
    public static final class Internal {
        public final c0.s r;

        Internal(Handler handler) {
            this.r = new c0.s(handler);
        }

        public boolean w() {
            r.a.removeCallbacksAndMessages(null);
            return true;
        }
    }
}
