package app.video;

import android.app.Activity;
import android.util.LongSparseArray;

import errors.ErrorReplies;

import g0.D_2;

import java.util.ArrayList;

public final class VideoPlayerApiHandler implements a3.b_2 {
    public final int operation;
    public final HeartbeatTask plugin;

    public VideoPlayerApiHandler(HeartbeatTask heartbeatTask, int operation) {
        this.operation = operation;
        this.plugin = heartbeatTask;
    }

    @Override
    public final void b(Object message, A2.c_2 reply) {
        ArrayList errorResult;
        switch (this.operation) {
            case 0: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                int i = 0;
                try {
                    LongSparseArray players;
                    while (true) {
                        players = plugin.players;
                        if (i >= players.size()) {
                            break;
                        }
                        ((VideoPlayer) players.valueAt(i)).release();
                        i++;
                    }
                    players.clear();
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 1: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                Range range = (Range) ((ArrayList) message).get(0);
                try {
                    VideoPlayer videoPlayer = (VideoPlayer) plugin.players.get(range.start.longValue());
                    int intValue = range.end.intValue();
                    if (videoPlayer.useExoPlayer) {
                        D_2 exoPlayer = videoPlayer.exoPlayer;
                        exoPlayer.getClass();
                        exoPlayer.n(exoPlayer.u(), intValue);
                    } else {
                        videoPlayer.ijkPlayer.seekTo(intValue);
                    }
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 2: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                Timestamp timestamp = (Timestamp) ((ArrayList) message).get(0);
                try {
                    VideoPlayer videoPlayer = (VideoPlayer) plugin.players.get(timestamp.millis.longValue());
                    videoPlayer.mainHandler.removeCallbacks(videoPlayer.timeoutTask);
                    if (videoPlayer.useExoPlayer) {
                        D_2 exoPlayer = videoPlayer.exoPlayer;
                        exoPlayer.N();
                        exoPlayer.N();
                        int state = exoPlayer.a0.e;
                        int command = exoPlayer.y.d(state, false);
                        exoPlayer.K(command, command == -1 ? 2 : 1, false);
                    } else {
                        videoPlayer.ijkPlayer.pause();
                    }
                    if (videoPlayer.buffering) {
                        videoPlayer.endBuffering();
                    }
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 3: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                FlagHolder flagHolder = (FlagHolder) ((ArrayList) message).get(0);
                try {
                    plugin.getClass();
                    boolean enabled = flagHolder.enabled;
                    plugin.flags.enabled = enabled;
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 4: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                TimedValue timedValue = (TimedValue) ((ArrayList) message).get(0);
                try {
                    VideoPlayer videoPlayer = (VideoPlayer) plugin.players.get(timedValue.timestamp.longValue());
                    double doubleValue = timedValue.rate;
                    Activity activity = videoPlayer.activity;
                    if (activity != null) {
                        // Clamp to [0, 1]
                        float value = (float) Math.max(0.0d, Math.min(1.0d, doubleValue));
                        activity.runOnUiThread(new BrightnessSetter(videoPlayer, value));
                    }
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 5: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                ChannelMessage channelMessage = (ChannelMessage) ((ArrayList) message).get(0);
                try {
                    errorResult.add(0, plugin.create(channelMessage));
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 6: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                Timestamp timestamp = (Timestamp) ((ArrayList) message).get(0);
                try {
                    LongSparseArray players = plugin.players;
                    ((VideoPlayer) players.get(timestamp.millis.longValue())).release();
                    players.remove(timestamp.millis);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 7: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                PlaybackState playbackState = (PlaybackState) ((ArrayList) message).get(0);
                try {
                    plugin.setPlaybackState(playbackState);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 8: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                MediaInfo mediaInfo = (MediaInfo) ((ArrayList) message).get(0);
                try {
                    plugin.setMediaInfo(mediaInfo);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 9: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                PositionInfo positionInfo = (PositionInfo) ((ArrayList) message).get(0);
                try {
                    plugin.setPositionInfo(positionInfo);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 10: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                Timestamp timestamp = (Timestamp) ((ArrayList) message).get(0);
                try {
                    plugin.setTimestamp(timestamp);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            default: {
                HeartbeatTask plugin = this.plugin;
                errorResult = new ArrayList();
                Timestamp timestamp = (Timestamp) ((ArrayList) message).get(0);
                try {
                    errorResult.add(0, plugin.getTimestamp(timestamp));
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
        }
    }
}
