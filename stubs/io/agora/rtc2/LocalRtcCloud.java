// Stand-in for Agora's RTC cloud (not reachable here), in process: channels and the hosts that
// publish in them. An engine joined to a channel hears, through its registered handlers on the main
// looper: join success, each publishing host joined, its video starting/decoding, its first video
// and audio frames, a host going offline, leave. The start console and the tests publish hosts and
// reject tokens through the public methods.
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import io.agora.rtc2.video.VideoCanvas;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class LocalRtcCloud {
    /** Agora's "token invalid" error code. */
    public static final int ERR_INVALID_TOKEN = 109;

    private static final Map<String, Set<Integer>> hosts = new HashMap<>();
    private static final Set<String> rejected = new HashSet<>();
    private static final List<Session> sessions = new ArrayList<>();
    private static Handler main;
    private static int nextUid = 100000;

    private LocalRtcCloud() {
    }

    /** Made on first use: the stub server alone publishes hosts without an Android main looper. */
    private static synchronized Handler main() {
        if (main == null) main = new Handler(Looper.getMainLooper());
        return main;
    }

    /** A host starts publishing audio and video in a channel. */
    public static synchronized void publish(String channel, int hostUid) {
        hosts.computeIfAbsent(channel, k -> new LinkedHashSet<>()).add(hostUid);
        for (Session s : new ArrayList<>(sessions)) {
            if (s.channel.equals(channel)) s.hostArrives(hostUid);
        }
    }

    /** A host leaves its channel. */
    public static synchronized void unpublish(String channel, int hostUid) {
        Set<Integer> set = hosts.get(channel);
        if (set == null || !set.remove(hostUid)) return;
        for (Session s : new ArrayList<>(sessions)) {
            if (s.channel.equals(channel)) s.post(() -> s.handler.onUserOffline(hostUid, 0));
        }
    }

    /** Joins with this token fail with error 109. */
    public static synchronized void rejectToken(String token) {
        rejected.add(token);
    }

    /** The view last set up for a remote uid in a channel, or null. */
    public static synchronized View boundView(String channel, int uid) {
        for (Session s : sessions) {
            if (s.channel.equals(channel) && s.canvases.get(uid) != null) return s.canvases.get(uid);
        }
        return null;
    }

    /** Forgets every channel, host, rejected token and joined session. */
    public static synchronized void reset() {
        hosts.clear();
        rejected.clear();
        sessions.clear();
    }

    static final class Session {
        final String channel;
        final int localUid;
        final IRtcEngineEventHandler handler;
        final Map<Integer, View> canvases = new HashMap<>();
        final Set<Integer> mutedVideo = new HashSet<>();
        final Set<Integer> mutedAudio = new HashSet<>();
        boolean allAudioMuted;
        int volume = 100;
        boolean left;

        Session(String channel, int localUid, IRtcEngineEventHandler handler) {
            this.channel = channel;
            this.localUid = localUid;
            this.handler = handler;
        }

        /**
         * Callbacks are posted to the Android main looper here, while the SDK calls its event
         * handlers on its own worker thread.
         */
        void post(Runnable r) {
            main().post(() -> {
                if (!left && handler != null) r.run();
            });
        }

        void hostArrives(int uid) {
            post(() -> handler.onUserJoined(uid, 0));
            post(() -> handler.onRemoteVideoStateChanged(uid, 1, 0, 0));
            post(() -> handler.onRemoteVideoStateChanged(uid, 2, 0, 0));
            // Reports a fixed 720 by 1280 size, where the SDK reports the real dimensions of the
            // first decoded frame.
            post(() -> handler.onFirstRemoteVideoFrame(uid, 720, 1280, 0));
            post(() -> handler.onFirstRemoteAudioFrame(uid, 0));
        }
    }

    static synchronized Session join(String token, String channel, int uid, IRtcEngineEventHandler handler) {
        if (channel == null || channel.isEmpty()) return null;
        Session s = new Session(channel, uid != 0 ? uid : nextUid++, handler);
        sessions.add(s);
        // A null token fails here, though the SDK accepts one for projects that have no app
        // certificate.
        if (token == null || rejected.contains(token)) {
            s.post(() -> handler.onError(ERR_INVALID_TOKEN));
            return s;
        }
        s.post(() -> handler.onJoinChannelSuccess(channel, s.localUid, 0));
        Set<Integer> present = hosts.get(channel);
        if (present != null) {
            for (int host : present) s.hostArrives(host);
        }
        return s;
    }

    static synchronized void leave(Session s) {
        if (s == null || !sessions.remove(s)) return;
        IRtcEngineEventHandler handler = s.handler;
        s.left = true;
        if (handler != null) main().post(() -> handler.onLeaveChannel(new IRtcEngineEventHandler.RtcStats()));
    }

    /** The engine RtcEngine.create hands out. */
    static final class Engine extends RtcEngineEx {
        final String appId;
        final IRtcEngineEventHandler handler;
        Session primary;
        final Map<RtcConnection, Session> ex = new LinkedHashMap<>();

        Engine(String appId, IRtcEngineEventHandler handler) {
            this.appId = appId;
            this.handler = handler;
        }

        void release() {
            leave(primary);
            primary = null;
            for (Session s : ex.values()) leave(s);
            ex.clear();
        }

        private Session exSession(RtcConnection connection) {
            return connection == null ? null : ex.get(connection);
        }

        @Override
        public int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options) {
            if (primary != null) return -17; // already in a channel
            primary = join(token, channelId, uid, handler);
            return primary == null ? -2 : 0;
        }

        @Override
        public int leaveChannel() {
            Session s = primary;
            primary = null;
            leave(s);
            return 0;
        }

        @Override
        public int renewToken(String token) {
            if (primary == null) return -7;
            synchronized (LocalRtcCloud.class) {
                if (token == null || rejected.contains(token)) {
                    primary.post(() -> handler.onError(ERR_INVALID_TOKEN));
                    return -2;
                }
            }
            return 0;
        }

        @Override
        public int setupRemoteVideo(VideoCanvas canvas) {
            if (primary == null) return -7;
            // Only records the view for boundView; the SDK renders the remote user's video into
            // it, and nothing is drawn here.
            primary.canvases.put(canvas.uid, canvas.view);
            return 0;
        }

        @Override
        public int muteRemoteVideoStream(int uid, boolean muted) {
            // Mutes here only add or drop the uid in the session's set; the SDK stops receiving
            // that stream.
            return mute(primary == null ? null : primary.mutedVideo, uid, muted);
        }

        @Override
        public int muteRemoteAudioStream(int uid, boolean muted) {
            return mute(primary == null ? null : primary.mutedAudio, uid, muted);
        }

        @Override
        public int muteAllRemoteAudioStreams(boolean muted) {
            if (primary == null) return -7;
            primary.allAudioMuted = muted;
            return 0;
        }

        @Override
        public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
            if (connection == null || ex.containsKey(connection)) return -17;
            Session s = join(token, connection.channelId, connection.localUid, eventHandler);
            if (s == null) return -2;
            ex.put(connection, s);
            return 0;
        }

        @Override
        public int leaveChannelEx(RtcConnection connection) {
            Session s = ex.remove(connection);
            leave(s);
            return s == null ? -7 : 0;
        }

        @Override
        public int updateChannelMediaOptionsEx(ChannelMediaOptions options, RtcConnection connection) {
            return exSession(connection) == null ? -7 : 0;
        }

        @Override
        public int setupRemoteVideoEx(VideoCanvas canvas, RtcConnection connection) {
            Session s = exSession(connection);
            if (s == null) return -7;
            s.canvases.put(canvas.uid, canvas.view);
            return 0;
        }

        @Override
        public int muteRemoteVideoStreamEx(int uid, boolean muted, RtcConnection connection) {
            Session s = exSession(connection);
            return mute(s == null ? null : s.mutedVideo, uid, muted);
        }

        @Override
        public int muteRemoteAudioStreamEx(int uid, boolean muted, RtcConnection connection) {
            Session s = exSession(connection);
            return mute(s == null ? null : s.mutedAudio, uid, muted);
        }

        @Override
        public int muteAllRemoteAudioStreamsEx(boolean muted, RtcConnection connection) {
            Session s = exSession(connection);
            if (s == null) return -7;
            s.allAudioMuted = muted;
            return 0;
        }

        @Override
        public int adjustUserPlaybackSignalVolumeEx(int uid, int volume, RtcConnection connection) {
            Session s = exSession(connection);
            if (s == null) return -7;
            // Only stored here; the SDK changes how loud that user plays back.
            s.volume = volume;
            return 0;
        }

        private static int mute(Set<Integer> set, int uid, boolean muted) {
            if (set == null) return -7;
            if (muted) set.add(uid); else set.remove(uid);
            return 0;
        }
    }
}
