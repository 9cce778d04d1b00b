package app.video;

import android.app.Activity;
import android.util.LongSparseArray;

import androidx.fragment.app.FragmentActivity;

import androidx.media3.exoplayer.ExoPlayerImpl;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.embedding.engine.renderer.SurfaceTextureRegistryEntry;
import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.BinaryMessenger;

import java.util.HashMap;
import java.util.Map;

/**
 * The video player plugin. It answers the video player API on one message channel per method, in
 * Pigeon's style: "dev.flutter.pigeon.AndroidVideoPlayerApi." + the method name of METHODS, whose
 * index is the VideoPlayerApiHandler operation; messages and replies use VideoPlayerApiCodec, a reply
 * is [result] or [code, message, details]. Each player draws into a texture of the engine, is kept
 * under that texture id and sends its events on "flutter.io/videoPlayer/videoEvents" + id.
 * rtmp:// URLs and /m3m/ live paths play on IJK, anything else on ExoPlayer.
 */
public final class VideoPlayerPlugin implements FlutterPlugin, ActivityAware {
    public static final String CHANNEL_PREFIX = "dev.flutter.pigeon.AndroidVideoPlayerApi.";
    public static final String[] METHODS = {"initialize", "seekTo", "pause", "setMixWithOthers", "setBrightness",
            "create", "dispose", "setLooping", "setVolume", "setPlaybackSpeed", "play", "position"};
    /** How long a playing player may wait for its first frame before it reports an error. */
    public static final long FIRST_FRAME_TIMEOUT_MS = 15000;

    public final LongSparseArray<VideoPlayer> players = new LongSparseArray<>();
    public final VideoPlayerOptions options = new VideoPlayerOptions();
    private FlutterPluginBinding binding;
    private FragmentActivity activity;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        this.binding = binding;
        setUp(binding.getBinaryMessenger(), this);
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        setUp(binding.getBinaryMessenger(), null);
        for (int i = 0; i < players.size(); i++) {
            players.valueAt(i).release();
        }
        players.clear();
        this.binding = null;
    }

    /** Installs the API handlers on their channels, or removes them for a null plugin. */
    public static void setUp(BinaryMessenger messenger, VideoPlayerPlugin plugin) {
        for (int operation = 0; operation < METHODS.length; operation++) {
            BasicMessageChannel<Object> channel = new BasicMessageChannel<>(messenger, CHANNEL_PREFIX + METHODS[operation],
                    VideoPlayerApiCodec.INSTANCE);
            if (plugin == null) {
                channel.setMessageHandler(null);
            } else {
                VideoPlayerApiHandler handler = new VideoPlayerApiHandler(plugin, operation);
                channel.setMessageHandler((message, reply) -> handler.b(message, reply::reply));
            }
        }
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        Activity host = binding.getActivity();
        activity = host instanceof FragmentActivity ? (FragmentActivity) host : null;
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        activity = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        activity = null;
    }

    /** Creates a player; the reply holds its texture id. */
    public Object create(CreateMessage message) {
        SurfaceTextureRegistryEntry textureEntry = (SurfaceTextureRegistryEntry) binding.getTextureRegistry().createSurfaceTexture();
        long textureId = textureEntry.id();
        BufferedEventSink eventSink = new BufferedEventSink();
        new B2.h_2(new a3.j(binding.getBinaryMessenger(), "flutter.io/videoPlayer/videoEvents" + textureId), sink -> {
            eventSink.sink = sink;
            eventSink.flush();
        });
        String url = message.asset != null ? "asset:///flutter_assets/" + message.asset : message.uri;
        Map<String, String> httpHeaders = message.httpHeaders != null ? message.httpHeaders : new HashMap<>();
        boolean useExoPlayer = !(url.startsWith("rtmp:") || url.contains("/m3m/"));
        MediaSourceProvider asset = new MediaSourceProvider(url, url.startsWith("rtsp:") ? 1 : 0);
        VideoPlayer player = new VideoPlayer(activity, binding.getApplicationContext(), new VideoEvents(eventSink),
                textureEntry, asset, url, httpHeaders, options, useExoPlayer);
        players.put(textureId, player);
        TextureMessage reply = new TextureMessage();
        reply.textureId = textureId;
        return reply;
    }

    public void setLooping(LoopingMessage message) {
        VideoPlayer player = players.get(message.textureId);
        player.looping = message.isLooping;
        if (player.useExoPlayer) {
            player.exoPlayer.setRepeatMode(player.looping ? 2 : 0);
        }
    }

    /** The volume is clamped to 0..1. */
    public void setVolume(VolumeMessage message) {
        VideoPlayer player = players.get(message.textureId);
        float volume = (float) Math.max(0.0d, Math.min(1.0d, message.volume));
        if (player.useExoPlayer) {
            player.exoPlayer.setVolume(volume);
        } else {
            player.ijkPlayer.setVolume(volume, volume);
        }
    }

    public void setPlaybackSpeed(PlaybackSpeedMessage message) {
        VideoPlayer player = players.get(message.textureId);
        float speed = message.speed.floatValue();
        if (player.useExoPlayer) {
            player.exoPlayer.setPlaybackSpeed(speed);
        } else {
            player.ijkPlayer.setSpeed(speed);
        }
    }

    /** Until the first frame shows, the timeout task waits for it. */
    public void play(TextureMessage message) {
        VideoPlayer player = players.get(message.textureId);
        if (player.useExoPlayer) {
            ExoPlayerImpl exoPlayer = player.exoPlayer;
            exoPlayer.verifyApplicationThread();
            int command = exoPlayer.audioFocusManager.updateAudioFocus(exoPlayer.playbackInfo.playbackState, true);
            exoPlayer.updatePlayWhenReady(command, command == -1 ? 2 : 1, true);
        } else {
            player.ijkPlayer.start();
        }
        if (!player.ready) {
            player.mainHandler.removeCallbacks(player.timeoutTask);
            player.mainHandler.postDelayed(player.timeoutTask, FIRST_FRAME_TIMEOUT_MS);
        }
    }

    /** The reply is {texture id, position in ms}. */
    public Object position(TextureMessage message) {
        VideoPlayer player = players.get(message.textureId);
        PositionMessage reply = new PositionMessage();
        reply.textureId = message.textureId;
        reply.position = player.useExoPlayer ? player.exoPlayer.getCurrentPosition() : player.ijkPlayer.getCurrentPosition();
        return reply;
    }
}
