// Stand-in for the Agora RTC SDK (the real engine is native code that needs Agora's cloud): one
// in-process engine. create/destroy, join and leave the default channel, token renewal, remote
// video/audio mutes and setupRemoteVideo; channels and their hosts live in LocalRtcCloud.
package io.agora.rtc2;

import io.agora.rtc2.video.VideoCanvas;

public abstract class RtcEngine {
    static RtcEngineEx instance;

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (config == null || config.mContext == null || config.mAppId == null || config.mAppId.isEmpty()) {
            throw new IllegalArgumentException("appId and context required");
        }
        if (instance == null) instance = new LocalRtcCloud.Engine(config.mAppId, config.mEventHandler);
        return instance;
    }

    public static synchronized void destroy() {
        if (instance != null) ((LocalRtcCloud.Engine) instance).release();
        instance = null;
    }

    public abstract int joinChannel(String token, String channelId, int uid, ChannelMediaOptions options);

    public abstract int leaveChannel();

    public abstract int renewToken(String token);

    public abstract int setupRemoteVideo(VideoCanvas canvas);

    public abstract int muteRemoteVideoStream(int uid, boolean muted);

    public abstract int muteRemoteAudioStream(int uid, boolean muted);

    public abstract int muteAllRemoteAudioStreams(boolean muted);
}
