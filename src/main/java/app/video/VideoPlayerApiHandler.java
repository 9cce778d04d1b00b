/*
 * Routes each incoming message to one action on the video plugin. The operation number fixed at
 * construction picks the action, the first element of the message list is cast to that action's
 * message type, and the reply goes back through reply.e. Every branch replies with a list whose
 * index 0 holds the result, which is null for actions that return nothing. A Throwable inside the
 * try is replaced by the list from ErrorReplies.wrapError. Players are looked up in plugin.players
 * by the message's texture id, so each call needs an earlier create for that id.
 */
package app.video;

import android.app.Activity;
import android.util.LongSparseArray;

import errors.ErrorReplies;

import androidx.media3.exoplayer.ExoPlayerImpl;

import java.util.ArrayList;

public final class VideoPlayerApiHandler implements a3.b_2 {
    public final int operation;
    public final VideoPlayerPlugin plugin;

    public VideoPlayerApiHandler(VideoPlayerPlugin plugin, int operation) {
        this.operation = operation;
        this.plugin = plugin;
    }

    @Override
    public final void b(Object message, A2.c_2 reply) {
        ArrayList errorResult;
        // Operation numbers map as follows: 0 disposes all players, 1 seeks, 2 pauses, 3 sets
        // mix-with-others, 4 sets brightness, 5 creates, 6 disposes one, 7 sets looping, 8 sets
        // volume, 9 sets speed and 10 plays. Any other value returns the position.
        switch (this.operation) {
            case 0: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                int i = 0;
                try {
                    LongSparseArray players;
                    while (true) {
                        // Each player is released before the array is cleared. If one release
                        // throws, the loop stops, clear is skipped and the remaining players stay
                        // in the array.
                        players = plugin.players;
                        if (i >= players.size()) {
                            break;
                        }
                        ((VideoPlayer) players.valueAt(i)).release();
                        i++;
                    }
                    players.clear();
                    // A null at index 0 is the success reply for actions with no return value.
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 1: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                // The cast runs outside the try. A message that is not a list headed by a
                // PositionMessage therefore throws out of b instead of producing an error reply.
                PositionMessage positionMessage = (PositionMessage) ((ArrayList) message).get(0);
                try {
                    // For an unknown texture id, get returns null and the next dereference throws,
                    // which the catch turns into an error reply.
                    VideoPlayer videoPlayer = (VideoPlayer) plugin.players.get(positionMessage.textureId.longValue());
                    int intValue = positionMessage.position.intValue();
                    // useExoPlayer picks which engine receives the seek. On the ExoPlayer path the
                    // seek stays within the current media item.
                    if (videoPlayer.useExoPlayer) {
                        ExoPlayerImpl exoPlayer = videoPlayer.exoPlayer;
                        exoPlayer.getClass();
                        exoPlayer.seekTo(exoPlayer.getCurrentMediaItemIndex(), intValue);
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
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                TextureMessage textureMessage = (TextureMessage) ((ArrayList) message).get(0);
                try {
                    VideoPlayer videoPlayer = (VideoPlayer) plugin.players.get(textureMessage.textureId.longValue());
                    // Any pending timeoutTask is removed from the handler first, so it does not
                    // run after the pause.
                    videoPlayer.mainHandler.removeCallbacks(videoPlayer.timeoutTask);
                    if (videoPlayer.useExoPlayer) {
                        ExoPlayerImpl exoPlayer = videoPlayer.exoPlayer;
                        exoPlayer.verifyApplicationThread();
                        exoPlayer.verifyApplicationThread();
                        int state = exoPlayer.playbackInfo.playbackState;
                        // The current playback state and playWhenReady false go to the audio focus
                        // manager. Its returned command is then applied, with reason 2 when the
                        // command is -1 and 1 otherwise.
                        int command = exoPlayer.audioFocusManager.updateAudioFocus(state, false);
                        exoPlayer.updatePlayWhenReady(command, command == -1 ? 2 : 1, false);
                    } else {
                        videoPlayer.ijkPlayer.pause();
                    }
                    // Buffering is ended explicitly so that a paused player does not stay marked
                    // as buffering.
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
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                MixWithOthersMessage mixWithOthersMessage = (MixWithOthersMessage) ((ArrayList) message).get(0);
                try {
                    plugin.getClass();
                    boolean mixWithOthers = mixWithOthersMessage.mixWithOthers;
                    // Only the shared options object changes here, and no existing player is
                    // updated by this call.
                    plugin.options.mixWithOthers = mixWithOthers;
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 4: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                BrightnessMessage brightnessMessage = (BrightnessMessage) ((ArrayList) message).get(0);
                try {
                    VideoPlayer videoPlayer = (VideoPlayer) plugin.players.get(brightnessMessage.textureId.longValue());
                    double doubleValue = brightnessMessage.brightness;
                    Activity activity = videoPlayer.activity;
                    // Without an attached activity the value is dropped and the reply still
                    // reports success.
                    if (activity != null) {
                        // Clamp to [0, 1]
                        float value = (float) Math.max(0.0d, Math.min(1.0d, doubleValue));
                        // Examples: 1.7 becomes 1.0 and -0.2 becomes 0.0. The change is posted to
                        // the activity's UI thread through BrightnessSetter.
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
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                CreateMessage createMessage = (CreateMessage) ((ArrayList) message).get(0);
                try {
                    // The value returned by create becomes the reply value at index 0.
                    errorResult.add(0, plugin.create(createMessage));
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 6: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                TextureMessage textureMessage = (TextureMessage) ((ArrayList) message).get(0);
                try {
                    LongSparseArray players = plugin.players;
                    ((VideoPlayer) players.get(textureMessage.textureId.longValue())).release();
                    players.remove(textureMessage.textureId);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 7: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                LoopingMessage loopingMessage = (LoopingMessage) ((ArrayList) message).get(0);
                try {
                    // Looping, volume, speed and play hand the whole message to the plugin, and
                    // only a thrown error changes the reply.
                    plugin.setLooping(loopingMessage);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 8: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                VolumeMessage volumeMessage = (VolumeMessage) ((ArrayList) message).get(0);
                try {
                    plugin.setVolume(volumeMessage);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 9: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                PlaybackSpeedMessage playbackSpeedMessage = (PlaybackSpeedMessage) ((ArrayList) message).get(0);
                try {
                    plugin.setPlaybackSpeed(playbackSpeedMessage);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            case 10: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                TextureMessage textureMessage = (TextureMessage) ((ArrayList) message).get(0);
                try {
                    plugin.play(textureMessage);
                    errorResult.add(0, null);
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
            default: {
                VideoPlayerPlugin plugin = this.plugin;
                errorResult = new ArrayList();
                TextureMessage textureMessage = (TextureMessage) ((ArrayList) message).get(0);
                try {
                    // Any operation number not listed above lands here and answers with
                    // plugin.position for the texture.
                    errorResult.add(0, plugin.position(textureMessage));
                } catch (Throwable th) {
                    errorResult = ErrorReplies.wrapError(th);
                }
                reply.e(errorResult);
                return;
            }
        }
    }
}
