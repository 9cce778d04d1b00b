/*
 * Drives one video behind a Flutter texture with either the Media3 ExoPlayer or the IJK player,
 * picked by useExoPlayer in the constructor. Both paths render into a Surface built on the texture
 * entry's SurfaceTexture. Both also register listeners that call back into sendFirstFrame and
 * endBuffering and read the ready, buffering and looping flags. The Exo path works on
 * ExoPlayerImpl internals directly to set audio attributes, replace the playlist with one item and
 * prepare; the IJK path sets options and a data source, then prepares asynchronously. release
 * tears down whichever engine exists, the surface and the texture entry, and leaves the engine
 * fields null.
 */
package app.video;

import S1.L_2;
import S1.j0_2;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.IllegalSeekPositionException;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaLibraryInfo;
import androidx.media3.common.text.CueGroup;
import androidx.media3.common.util.HandlerWrapper;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Util;
import androidx.media3.exoplayer.AudioFocusManager;
import androidx.media3.exoplayer.ExoPlayerImpl;
import androidx.media3.exoplayer.PlaybackInfo;
import androidx.media3.exoplayer.PlaylistTimeline;
import androidx.media3.exoplayer.analytics.DefaultAnalyticsCollector;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.upstream.BandwidthMeter;
import androidx.media3.exoplayer.upstream.DefaultBandwidthMeter;

import android.media.AudioTrack;
import android.util.Log;
import android.view.Surface;

import androidx.fragment.app.FragmentActivity;

import g0.C_2;
import g0.F_2;

import io.flutter.embedding.engine.renderer.SurfaceTextureWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import tv.danmaku.ijk.media.player.IjkMediaPlayer;

import w0.Y_2;
import w0.y_2;

// ===== VideoPlayer（per-player）=====
public final class VideoPlayer {

    public final String url;
    /**
     * Derived from url; on the IJK path it adds a first-frame log line.
     */
    public final boolean isM3m;
    /**
     * The constructor sets exactly one of ijkPlayer and exoPlayer, depending on useExoPlayer;
     * release nulls it.
     */
    public IjkMediaPlayer ijkPlayer;
    public ExoPlayerImpl exoPlayer;
    /**
     * Created from the texture's SurfaceTexture on both paths, and released in release after the
     * engine that draws into it.
     */
    public Surface surface;
    public final io.flutter.embedding.engine.renderer.SurfaceTextureRegistryEntry textureEntry;
    public final VideoEvents eventHandler;
    /**
     * timeoutTask is removed from this main-looper handler on first frame, on error and in
     * release.
     */
    public final android.os.Handler mainHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    public final FragmentActivity activity;
    public final VideoPlayerTask timeoutTask;
    public final boolean useExoPlayer;

    /**
     * Set on the first rendered frame; IJK buffering notices are ignored until then.
     */
    public boolean ready = false;
    /**
     * True from a buffering start until endBuffering, whose guard keeps bufferingEnd from firing
     * without a matching start.
     */
    public boolean buffering = false;
    /**
     * Guards sendFirstFrame so firstFrameAvailable is emitted at most once per player.
     */
    public boolean firstFrameSent = false;
    public boolean paused = true;
    public boolean released = false;
    /**
     * Read on IJK completion: when true, the player restarts from 0 instead of reporting
     * completed.
     */
    public boolean looping = false;

    public VideoPlayer(FragmentActivity activity, android.content.Context context, VideoEvents eventHandler,
                io.flutter.embedding.engine.renderer.SurfaceTextureRegistryEntry textureEntry, media.SourceProviderBase assetFactory,
                String url, Map<String, String> httpHeaders, VideoPlayerOptions options,
                boolean useExoPlayer) {
        this.activity = activity;
        this.eventHandler = eventHandler;
        this.textureEntry = textureEntry;
        this.useExoPlayer = useExoPlayer;
        this.url = url;
        // A null url gives false rather than throwing.
        this.isM3m = url != null && url.contains("/m3m/");
        this.timeoutTask = new VideoPlayerTask(this, 13);

        SurfaceTextureWrapper stw = textureEntry.textureWrapper;

        if (useExoPlayer) {
            g0.o_2 builder = new g0.o_2(context);
            assetFactory.createMediaSourceFactory(context);
            y_2 mediaSourceFactory = assetFactory.createMediaSourceFactory(context);
            // Each builder mutation is preceded by this check; buildCalled is set just before
            // ExoPlayerImpl is constructed.
            c0.a_2.j(!builder.buildCalled);
            builder.mediaSourceFactorySupplier = new g0.m_2(mediaSourceFactory, 0);
            c0.a_2.j(!builder.buildCalled);
            builder.buildCalled = true;
            exoPlayer = new ExoPlayerImpl(builder);

            // Frames decoded into this Surface appear in the Flutter texture.
            surface = new Surface(stw.surfaceTexture());
            exoPlayer.verifyApplicationThread();
            exoPlayer.setVideoSurface(surface);
            exoPlayer.maybeNotifySurfaceSizeChanged(-1, -1);

            // 音频属性；muted 时不交给焦点管理
            AudioAttributes audioAttributes = new AudioAttributes(3);
            // With mixWithOthers set, the focus manager gets null attributes below.
            boolean muted = options.mixWithOthers;
            exoPlayer.verifyApplicationThread();
            // playerReleased is set by release(), so audio setup is skipped on a released player.
            if (!exoPlayer.playerReleased) {
                // Only a real change is stored, sent to the renderers and queued as a listener
                // event.
                boolean unchanged = Util.areEqual(exoPlayer.audioAttributes, audioAttributes);
                ListenerSet listeners = exoPlayer.listeners;
                if (!unchanged) {
                    exoPlayer.audioAttributes = audioAttributes;
                    exoPlayer.sendRendererMessage(audioAttributes, 1, 3);
                    listeners.queueEvent(20, new J0.a_2(audioAttributes, 9));
                }
                AudioAttributes focusAttributes = !muted ? audioAttributes : null;
                AudioFocusManager audioFocusManager = exoPlayer.audioFocusManager;
                audioFocusManager.setAudioAttributes(focusAttributes);
                exoPlayer.trackSelector.b(audioAttributes);
                boolean playWhenReady = exoPlayer.getPlayWhenReady();
                exoPlayer.verifyApplicationThread();
                // The focus manager's answer, based on playback state and playWhenReady, is
                // applied through updatePlayWhenReady.
                int focusResult = audioFocusManager.updateAudioFocus(exoPlayer.playbackInfo.playbackState, playWhenReady);
                exoPlayer.updatePlayWhenReady(focusResult, focusResult == -1 ? 2 : 1, playWhenReady);
                // Queued events, such as the attributes change, are delivered only now, after
                // focus is settled.
                listeners.flushEvents();
            }

            // Both are added after the flush above, so they do not get the audio-attributes event.
            exoPlayer.listeners.add(new VideoPlayerListener(exoPlayer, eventHandler));
            exoPlayer.listeners.add(new PlayerStateListener(this));

            // 用 assetFactory 提供的媒体项替换当前播放列表
            MediaItem mediaItem = assetFactory.createMediaItem();
            j0_2 mediaItems = L_2.t(mediaItem);
            exoPlayer.verifyApplicationThread();
            ArrayList mediaSources = new ArrayList<>();
            for (int index = 0; index < mediaItems.d; index++) {
                MediaItem item = (MediaItem) mediaItems.get(index);
                mediaSources.add(exoPlayer.mediaSourceFactory.createMediaSource(item));
            }
            exoPlayer.verifyApplicationThread();
            exoPlayer.getCurrentWindowIndexInternal(exoPlayer.playbackInfo);
            exoPlayer.getCurrentPosition();
            exoPlayer.pendingOperationAcks++;
            ArrayList holders = exoPlayer.mediaSourceHolderSnapshots;
            if (!holders.isEmpty()) {
                int size = holders.size();
                // Removing from the last index down spares the ArrayList from shifting the
                // remaining entries each time.
                for (int index = size - 1; index >= 0; index--) {
                    holders.remove(index);
                }
                // 从随机顺序中去掉被移除的条目，其余下标前移
                Y_2 shuffleOrder = exoPlayer.shuffleOrder;
                int[] indices = shuffleOrder.shuffled;
                int[] newIndices = new int[indices.length - size];
                int removed = 0;
                for (int index = 0; index < indices.length; index++) {
                    int value = indices[index];
                    // Indices below size belong to removed entries and are dropped; higher ones
                    // drop by size, and negatives stay as they are. For example, removing 2
                    // entries from [3,0,2,1] leaves [1,0].
                    if (value >= 0 && value < size) {
                        removed++;
                    } else {
                        int target = index - removed;
                        if (value >= 0) {
                            value -= size;
                        }
                        newIndices[target] = value;
                    }
                }
                // The new order's Random is seeded from the old one, keeping one random stream
                // across the change.
                exoPlayer.shuffleOrder = new Y_2(newIndices, new Random(shuffleOrder.random.nextLong()));
            }
            ArrayList holderList = new ArrayList<>();
            for (int index = 0; index < mediaSources.size(); index++) {
                g0.Y_2 holder = new g0.Y_2((MediaSource) mediaSources.get(index), exoPlayer.useLazyPreparation);
                holderList.add(holder);
                // Each new holder gets a snapshot with its uid and source at the same index in
                // holders.
                holders.add(index, new C_2(holder.uid, holder.mediaSource));
            }
            exoPlayer.shuffleOrder = exoPlayer.shuffleOrder.a(holderList.size());
            // Built from the updated snapshots and shuffle order, so it describes only the new
            // item.
            PlaylistTimeline timeline = new PlaylistTimeline(holders, exoPlayer.shuffleOrder);
            boolean empty = timeline.isEmpty();
            int windowCount = timeline.windowCount;
            if (!empty && -1 >= windowCount) {
                throw new IllegalSeekPositionException();
            }
            // An empty timeline yields -1 (C.INDEX_UNSET), which the state choice below tests.
            int startIndex = timeline.getFirstWindowIndex(false);
            // C.TIME_UNSET is Long.MIN_VALUE + 1; the same constant goes through Util.msToUs
            // for the start position below.
            PlaybackInfo playbackInfo = exoPlayer.maskTimelineAndPosition(exoPlayer.playbackInfo, timeline,
                    exoPlayer.maskWindowPositionMsOrGetPeriodPositionUs(timeline, startIndex, C.TIME_UNSET));
            int state = playbackInfo.playbackState;
            // Player states: 1 idle, 2 buffering, 4 ended. An idle masked state or an unset index
            // is kept; otherwise a valid start index gives buffering and anything else gives
            // ended. With one item, index 0 and a masked state of 2, the result is 2.
            int playbackState = 4;
            if (startIndex != -1 && state != 1) {
                if (!timeline.isEmpty() && startIndex < windowCount) {
                    playbackState = 2;
                }
            } else {
                playbackState = state;
            }
            PlaybackInfo newPlaybackInfo = playbackInfo.copyWithPlaybackState(playbackState);
            // msToUs passes TIME_UNSET through unchanged, so the internal player gets an unset
            // start position.
            long startPosition = Util.msToUs(C.TIME_UNSET);
            Y_2 shuffleOrder = exoPlayer.shuffleOrder;
            // The playlist change goes to the internal player's handler thread; the masked
            // playbackInfo applied next shows it on this side before that thread handles the
            // message.
            exoPlayer.internalPlayer.handler.obtainMessage(17, new F_2(holderList, shuffleOrder, startIndex, startPosition)).sendToTarget();
            // The third argument is true only when the playing period's uid changed and the
            // previous timeline was not empty.
            exoPlayer.updatePlaybackInfo(newPlaybackInfo, 0,
                    !exoPlayer.playbackInfo.periodId.periodUid.equals(newPlaybackInfo.periodId.periodUid)
                            && !exoPlayer.playbackInfo.timeline.isEmpty(),
                    4, exoPlayer.getCurrentPositionUsInternal(newPlaybackInfo), -1);
            // Preparation starts here, and the return skips all IJK setup.
            exoPlayer.prepare();
            return;
        }

        ijkPlayer = new IjkMediaPlayer();
        // With start-on-prepared at 0, IJK does not begin playing on its own once prepared.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "start-on-prepared", 0);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "sync-av-start", 1);
        // MediaCodec hardware decoding is enabled for AVC and HEVC, including resolution changes
        // mid-stream, with automatic rotation off.
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-avc", 1);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-hevc", 1);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-auto-rotate", 0);
        ijkPlayer.setOption(IjkMediaPlayer.OPT_CATEGORY_PLAYER, "mediacodec-handle-resolution-change", 1);
        surface = new Surface(stw.surfaceTexture());
        ijkPlayer.setSurface(surface);
        boolean muted = options.mixWithOthers;
        // Each callback type gets its own PlayerListener, all bound to this player, so they share
        // its flags.
        ijkPlayer.setOnPreparedListener(new PlayerListener(this));
        ijkPlayer.setOnCompletionListener(new PlayerListener(this));
        ijkPlayer.setOnErrorListener(new PlayerListener(this));
        ijkPlayer.setOnBufferingUpdateListener(new PlayerListener(this));
        ijkPlayer.setOnInfoListener(new PlayerListener(this));

        try {
            // prepareAsync returns at once; onPrepared later reports duration and size through the
            // event handler.
            ijkPlayer.setDataSource(url, httpHeaders);
            ijkPlayer.prepareAsync();
        } catch (Exception e) {
            // A failure is logged and reported as a VideoError event instead of thrown, so
            // construction still completes.
            Log.wtf("VideoPlayer", "Error setting data source: " + e.getMessage());
            eventHandler.eventSink.error("VideoError", e.getMessage(), null);
        }
    }

    /**
     * Reduces a URL to its path for logging, dropping scheme, host and query; e.g. a URL whose
     * path is /live/a.m3u8 followed by a query logs just /live/a.m3u8. Fixed markers stand in for
     * null, pathless or unparsable input.
     */
    public static String sanitizePath(String url) {
        if (url == null) return "(null)";
        try {
            android.net.Uri u = android.net.Uri.parse(url);
            String p = u.getPath();
            return p == null ? "(no-path)" : p;
        } catch (Exception e) { return "(bad-url)"; }
    }

    public void endBuffering() {
        // Without this guard, bufferingEnd could fire with no buffering start before it.
        if (!buffering) return;
        buffering = false;
        eventHandler.bufferingEnd();
    }
    public void sendFirstFrame() {
        // Both IJK onInfo and PlayerStateListener.onRenderedFirstFrame() call this; the flag limits
        // the event to one per player.
        if (firstFrameSent) return;
        firstFrameSent = true;
        HashMap<String, Object> map = new HashMap<>();
        map.put("event", "firstFrameAvailable");
        eventHandler.eventSink.success(map);
    }

    public void release() {
        // Cancelled first so the timeout cannot run against a player being torn down.
        released = true;
        mainHandler.removeCallbacks(timeoutTask);
        ExoPlayerImpl exoPlayer = this.exoPlayer;
        if (exoPlayer != null) {
            // Logs the player's identity hash, device info and registered module names before
            // teardown.
            StringBuilder builder = new StringBuilder("Release ")
                    .append(Integer.toHexString(System.identityHashCode(exoPlayer))).append(" [AndroidXMedia3/1.4.0] [")
                    .append(Util.DEVICE_DEBUG_INFO).append("] [");
            HashSet registeredModules = MediaLibraryInfo.registeredModules;
            String modulesString;
            // MediaLibraryInfo.registeredModulesString is read under the MediaLibraryInfo class lock.
            synchronized (MediaLibraryInfo.class) {
                modulesString = MediaLibraryInfo.registeredModulesString;
            }
            c0.a_2.r("ExoPlayerImpl", builder.append(modulesString).append("]").toString());
            exoPlayer.verifyApplicationThread();
            // Below SDK 21, the AudioTrack kept for the audio session id is released too.
            if (Util.SDK_INT < 21) {
                AudioTrack track = exoPlayer.keepSessionIdAudioTrack;
                if (track != null) {
                    track.release();
                    exoPlayer.keepSessionIdAudioTrack = null;
                }
            }
            exoPlayer.audioBecomingNoisyManager.b();
            AudioFocusManager audioFocusManager = exoPlayer.audioFocusManager;
            // With playerControl cleared, the focus manager has no player to call back into when
            // focus is abandoned.
            audioFocusManager.playerControl = null;
            audioFocusManager.abandonAudioFocusIfHeld();
            audioFocusManager.setAudioFocusState(0);
            if (!exoPlayer.internalPlayer.release()) {
                // If the internal player does not confirm its release, listeners are notified
                // while they are still registered, before listeners.release().
                exoPlayer.listeners.sendEvent(10, new E0.m_2(24));
            }
            exoPlayer.listeners.release();
            // Pending playback-info updates are dropped so none arrive after release.
            exoPlayer.playbackInfoUpdateHandler.handler.removeCallbacksAndMessages(null);
            // 从监听列表中移除属于该播放器的条目
            BandwidthMeter listenerHost = exoPlayer.bandwidthMeter;
            DefaultAnalyticsCollector collector = exoPlayer.analyticsCollector;
            CopyOnWriteArrayList entries = (CopyOnWriteArrayList) ((DefaultBandwidthMeter) listenerHost).eventDispatcher.handlersAndListeners;
            // CopyOnWriteArrayList iterates a snapshot, so removing entries inside the loop is
            // allowed.
            for (A0.c_2 entry : (CopyOnWriteArrayList<A0.c_2>) entries) {
                if (entry.listener == collector) {
                    entry.released = true;
                    entries.remove(entry);
                }
            }
            PlaybackInfo current = exoPlayer.playbackInfo;
            // An offload-sleeping state first gets a refreshed estimated position before being
            // reset.
            if (current.sleepingForOffload) {
                exoPlayer.playbackInfo = current.copyWithEstimatedPosition();
            }
            // The final state is idle, with the loading period set to the playing period and the
            // buffered position equal to the current position, so nothing counts as buffered.
            PlaybackInfo idleInfo = exoPlayer.playbackInfo.copyWithPlaybackState(1);
            exoPlayer.playbackInfo = idleInfo;
            PlaybackInfo resetInfo = idleInfo.copyWithLoadingMediaPeriodId(idleInfo.periodId);
            exoPlayer.playbackInfo = resetInfo;
            resetInfo.bufferedPositionUs = resetInfo.positionUs;
            exoPlayer.playbackInfo.totalBufferedDurationUs = 0L;
            DefaultAnalyticsCollector releasingCollector = exoPlayer.analyticsCollector;
            HandlerWrapper handler = releasingCollector.handler;
            c0.a_2.k(handler);
            // The analytics collector's release work is posted to its own handler instead of
            // running here.
            handler.post(new VideoPlayerTask(releasingCollector, 9));
            exoPlayer.trackSelector.a();
            // The engine's ownedSurface is released here, separately from this class's surface
            // field below.
            Surface videoSurface = exoPlayer.ownedSurface;
            if (videoSurface != null) {
                videoSurface.release();
                exoPlayer.ownedSurface = null;
            }
            int staticValue = CueGroup.EMPTY_TIME_ZERO;
            exoPlayer.playerReleased = true;
            // Clearing the field makes a second release() skip this whole block.
            this.exoPlayer = null;
        }
        if (ijkPlayer != null) {
            ijkPlayer.release();
            ijkPlayer = null;
        }
        // The surface goes after the engines that rendered into it.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        textureEntry.release();
        if (!useExoPlayer) {
            IjkMediaPlayer.native_profileEnd();
        }
    }
}
