/*
 * Translates ExoPlayer callbacks into events on the VideoEvents sink: playing-state changes,
 * buffering start, end and progress, a one-time initialized event with duration and display size,
 * completion, and errors. isBuffering and readySent hold state across callbacks: setBuffering
 * sends only on transitions, and readySent lets initialized go out at most once per listener.
 * Errors are logged with HTTP details found in the cause chain. Error code 1002 restarts playback
 * instead of being reported.
 */
package app.video;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MediaMetadata;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DataSpec;

import Z.E_2;
import Z.I_2;
import Z.J_2;
import Z.L_2;
import Z.X_2;

import android.text.TextUtils;
import android.util.Log;

import e0.x_2;

import androidx.media3.exoplayer.ExoPlayerImpl;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class VideoPlayerListener implements Player.Listener {
    /**
     * Last buffering state sent. setBuffering compares against it, so a repeated call with the
     * same value sends nothing.
     */
    public boolean isBuffering = false;
    public final VideoEvents videoEvents;
    public final ExoPlayerImpl player;
    /**
     * Set on the first READY state, so later READY states, such as one after a seek, do not send
     * initialized again.
     */
    public boolean readySent = false;

    public VideoPlayerListener(ExoPlayerImpl player, VideoEvents videoEvents) {
        this.player = player;
        this.videoEvents = videoEvents;
    }

    /**
     * This callback is a no-op, like the other empty ones. The listener reacts only to playing
     * state, playback state and errors.
     */
    @Override
    public final void onSurfaceSizeChanged(int first, int second) {
    }

    @Override
    public final void onVideoSizeChanged(VideoSize videoSize) {
    }

    @Override
    public final void C(I_2 value) {
    }

    @Override
    public final void onIsPlayingChanged(boolean isPlaying) {
        videoEvents.getClass();
        HashMap hashMap = new HashMap();
        hashMap.put("event", "isPlayingStateUpdate");
        hashMap.put("isPlaying", Boolean.valueOf(isPlaying));
        // The event map has this shape: {event: isPlayingStateUpdate, isPlaying: true}.
        videoEvents.eventSink.success(hashMap);
    }

    @Override
    public final void a(int value) {
    }

    /**
     * Only a change of state sends bufferingStart or bufferingEnd. Calling with true twice sends a
     * single start.
     */
    public final void setBuffering(boolean buffering) {
        if (this.isBuffering != buffering) {
            this.isBuffering = buffering;
            if (buffering) {
                videoEvents.bufferingStart();
            } else {
                videoEvents.bufferingEnd();
            }
        }
    }

    @Override
    public final void c(int value) {
    }

    @Override
    public final void onMediaItemTransition(MediaItem mediaItem, int value) {
    }

    @Override
    public final void onPlayerError(PlaybackException playerError) {
        // Buffering is closed first, so a failure that happens while buffering still sends
        // bufferingEnd.
        setBuffering(false);
        Throwable cause = playerError.getCause();
        String details = "";
        int depth = 0;
        boolean found = false;
        // Walk at most 8 levels of the cause chain looking for HTTP details
        while (true) {
            if (cause == null || depth >= 8) {
                break;
            }
            // depth counts the causes inspected, with the direct cause at level 1. An HTTP cause
            // nested nine or more levels deep is never examined.
            depth++;
            // The first x_2 found yields its response code, message, URI, headers and a body
            // excerpt. An e0.v_2 yields its class, message and URI. Either one ends the walk.
            if (cause instanceof x_2) {
                x_2 responseError = (x_2) cause;
                StringBuilder sb = new StringBuilder();
                sb.append(" | http=");
                sb.append(responseError.responseCode);
                String responseMessage = responseError.responseMessage;
                if (responseMessage != null) {
                    sb.append(' ');
                    sb.append(responseMessage);
                }
                sb.append(" uri=");
                DataSpec dataSpec = responseError.dataSpec;
                sb.append(dataSpec != null ? dataSpec.uri : "(null)");
                sb.append(" headers={");
                Map headers = responseError.headerFields;
                String headerText = "";
                if (headers != null && !headers.isEmpty()) {
                    StringBuilder headerBuilder = new StringBuilder();
                    for (Map.Entry entry : (Set<Map.Entry>) headers.entrySet()) {
                        String key = (String) entry.getKey();
                        // A null header key is shown as (status) so that the entry is still
                        // listed.
                        if (key == null) {
                            key = "(status)";
                        }
                        String lowerKey = key.toLowerCase(Locale.ROOT);
                        // Credentials are left out of the log
                        if (lowerKey.contains("cookie") || lowerKey.contains("authorization")) {
                            continue;
                        }
                        // Entries are joined with "; ", and each entry's list of values is joined
                        // with commas.
                        if (headerBuilder.length() > 0) {
                            headerBuilder.append("; ");
                        }
                        headerBuilder.append(key);
                        headerBuilder.append('=');
                        List value = (List) entry.getValue();
                        headerBuilder.append(value != null && !value.isEmpty() ? TextUtils.join(",", value) : "");
                        // The check runs after the entry that crosses 900 characters has been
                        // appended, so the header text can exceed 900 by one entry.
                        if (headerBuilder.length() > 900) {
                            headerBuilder.append("");
                            break;
                        }
                    }
                    if (headerBuilder.length() != 0) {
                        headerText = headerBuilder.toString();
                    }
                }
                sb.append(headerText);
                sb.append('}');
                byte[] responseBody = responseError.responseBody;
                if (responseBody != null && responseBody.length != 0) {
                    // At most 200 body bytes are decoded. For example, a 500-byte body contributes
                    // only its first 200 bytes, and a multi-byte character cut at the boundary
                    // decodes as a replacement character.
                    int min = Math.min(responseBody.length, 200);
                    try {
                        details = new String(responseBody, 0, min, StandardCharsets.UTF_8).replaceAll("", " ").trim();
                        if (!details.isEmpty()) {
                            if (responseBody.length > min) {
                                details = details.concat("");
                            }
                        }
                    } catch (Exception e) {
                        // the body is left out
                    }
                }
                // The body excerpt is appended only if it is non-empty after trimming.
                if (!details.isEmpty()) {
                    sb.append(" body=");
                    sb.append(details);
                }
                details = sb.toString();
                found = true;
                break;
            } else if (cause instanceof e0.v_2) {
                e0.v_2 httpFailure = (e0.v_2) cause;
                StringBuilder sb = new StringBuilder();
                sb.append(" | httpFail=");
                sb.append(cause.getClass().getSimpleName());
                sb.append(":");
                sb.append(cause.getMessage());
                sb.append(" uri=");
                DataSpec dataSpec = httpFailure.dataSpec;
                sb.append(dataSpec != null ? dataSpec.uri : "(null)");
                details = sb.toString();
                found = true;
                break;
            } else {
                cause = cause.getCause();
            }
        }
        // Without an HTTP cause, only the direct cause's class and message are reported, even when
        // the chain is longer.
        if (!found) {
            Throwable rootCause = playerError.getCause();
            if (rootCause != null) {
                details = " | cause=" + rootCause.getClass().getSimpleName() + ":" + rootCause.getMessage();
            } else {
                details = "";
            }
        }
        int errorCode = playerError.errorCode;
        Log.e("VideoPlayer", "ExoPlayer error code=" + errorCode + " " + details, playerError);
        // Code 1002 is PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW. It is handled by seeking
        // to the current item's default position and preparing again, and no error event is sent.
        if (errorCode == 1002) {
            ExoPlayerImpl player = this.player;
            player.getClass();
            player.seekTo(player.getCurrentMediaItemIndex(), C.TIME_UNSET);
            player.prepare();
            return;
        }
        String message = "ExoPlayer error: " + playerError + details;
        // All other errors reach the sink as a VideoError carrying the exception text plus the
        // gathered details.
        this.videoEvents.eventSink.error("VideoError", message, null);
    }

    @Override
    public final void f(E_2 value) {
    }

    @Override
    public final void h(X_2 value) {
    }

    @Override
    public final void i(int value) {
    }

    @Override
    public final void k(boolean value) {
    }

    @Override
    public final void onRenderedFirstFrame() {
    }

    @Override
    public final void n(boolean value) {
    }

    @Override
    public final void onPositionDiscontinuity(int value, L_2 first, L_2 second) {
    }

    @Override
    public final void onCues(List list) {
    }

    @Override
    public final void q(int value, boolean flag) {
    }

    @Override
    public final void r(int value, boolean flag) {
    }

    @Override
    public final void onVolumeChanged(float value) {
    }

    @Override
    public final void onPlaybackStateChanged(int playbackState) {
        ExoPlayerImpl player = this.player;
        // The states are Player constants: 2 is STATE_BUFFERING, 3 is STATE_READY and 4 is
        // STATE_ENDED.
        if (playbackState != 2) {
            if (playbackState == 3) {
                if (!this.readySent) {
                    this.readySent = true;
                    player.verifyApplicationThread();
                    VideoSize videoSize = player.videoSize;
                    int width = videoSize.width;
                    int height = videoSize.height;
                    int rotation = 0;
                    // A zero width or height skips the rotation step, and rotation is reported as
                    // 0.
                    if (!(width == 0 || height == 0)) {
                        int degrees = videoSize.unappliedRotationDegrees;
                        // Quarter turns swap the reported dimensions
                        if (degrees == 90 || degrees == 270) {
                            int swap = height;
                            height = width;
                            width = swap;
                        }
                        // Only 180 is passed on as rotation, because 90 and 270 are expressed by
                        // the swap. For example, 1920x1080 at 90 degrees is sent as width 1080,
                        // height 1920 and rotation 0.
                        rotation = degrees == 180 ? 180 : 0;
                    }
                    long duration = player.getDuration();
                    videoEvents.initialized(duration, width, height, rotation);
                }
            } else if (playbackState == 4) {
                videoEvents.getClass();
                HashMap hashMap = new HashMap();
                hashMap.put("event", "completed");
                videoEvents.eventSink.success(hashMap);
            }
        } else {
            setBuffering(true);
            // The buffered position is sent each time BUFFERING is reported, not continuously.
            videoEvents.bufferingUpdate(player.getBufferedPosition());
        }
        // Every state other than BUFFERING ends buffering, including READY and ENDED. setBuffering
        // makes this a no-op when buffering is already false.
        if (playbackState != 2) {
            setBuffering(false);
        }
    }

    @Override
    public final void onCues(CueGroup value) {
    }

    @Override
    public final void v(MediaMetadata value) {
    }

    @Override
    public final void onPlayerErrorChanged(PlaybackException error) {
    }

    @Override
    public final void onAudioAttributesChanged(AudioAttributes value) {
    }

    @Override
    public final void z(J_2 value) {
    }
}
