/*
 * Works on an RtcController for one room. Kind 0 attaches a TextureView: for the current room it
 * becomes feedTexture and the remote view. The Ex canvas is rebound, and the remote stream is
 * unmuted and set up on either the Ex path or the default path. Kind 1 records a primary or
 * secondary mask request in maskState for the current room, reapplies the mask and reports the
 * combined result. Requests for another room are only logged.
 */
package app.rtc

import android.os.Build
import util.SdkHelpers
import android.util.Log
import android.view.TextureView
import app.callbacks.Action
import app.debug.DebugFlags

/**
 * Runs one of two jobs chosen by kind, which only the constructor sets. target is a TextureView
 * for kind 0 and a VideoMaskSource otherwise.
 */
class VideoViewLambda : Action {
    // 0: bind a texture view for a room, 1: update the video mask requested by a source
    val kind: Int

    constructor(controller: RtcController, source: VideoMaskSource, requested: Boolean, roomId: String) {
        this.kind = 1
        this.controller = controller
        this.target = source
        this.requested = requested
        this.roomId = roomId
    }

    constructor(controller: RtcController, roomId: String, view: TextureView, requested: Boolean) {
        this.kind = 0
        this.controller = controller
        this.roomId = roomId
        this.target = view
        this.requested = requested
    }

    val controller: RtcController
    val target: Any
    val requested: Boolean
    val roomId: String

    override fun invoke() {
        when (kind) {
            0 -> {
                val view = target as TextureView
                // Only the current room updates feedTexture, the remote view and the mask. Other
                // rooms only get their Ex canvas rebound.
                val isCurrentRoom = controller.currentRoomId == roomId
                if (isCurrentRoom) {
                    controller.feedTexture = view
                    controller.setRemoteView(view)
                    controller.applyVideoMask()
                }
                // rebindCanvas runs for every room. Its result decides between the Ex and the
                // default remote-video setup.
                val boundToEx = controller.exChannels.rebindCanvas(roomId, view, requested)
                // Remote video is set up only for the current room and a valid remoteUid.
                if (isCurrentRoom && SdkHelpers.isValidUid(controller.remoteUid)) {
                    val connection = controller.connection
                    val engineEx = controller.engine
                    if (engineEx != null && connection != null) {
                        try {
                            // Errors from the unmute are swallowed so that the view setup below
                            // still runs.
                            engineEx.muteRemoteVideoStreamEx(controller.remoteUid, false, connection)
                        } catch (ignored: Throwable) {
                        }
                    }
                    if (boundToEx) {
                        controller.setupRemoteVideoEx(view, controller.remoteUid)
                    } else {
                        controller.setupRemoteVideo(view, controller.remoteUid)
                    }
                }
            }
            else -> {
                val mask = controller.maskState
                val source = target as VideoMaskSource
                val currentRoomId = controller.currentRoomId
                var requestedRoomId = roomId
                // A blank roomId means the current room. When both are blank, the request is
                // ignored.
                if (requestedRoomId.isBlank()) {
                    requestedRoomId = currentRoomId ?: ""
                }
                // For example, roomId "" with current "r1" resolves to "r1" and is applied. "r2"
                // with current "r1" is ignored. "r2" with no current room is applied, and
                // maskState moves to "r2".
                if (!requestedRoomId.isBlank() && (currentRoomId == null || requestedRoomId == currentRoomId)) {
                    // a new room starts with no masks set
                    if (mask.roomId != requestedRoomId) {
                        mask.primaryMasked = false
                        mask.secondaryMasked = false
                        mask.roomId = requestedRoomId
                    }
                    // Ordinal 0 sets the primary mask and 1 the secondary. Any other ordinal
                    // changes no flag but still reapplies the mask and reports it.
                    when (source.ordinal) {
                        0 -> mask.primaryMasked = requested
                        1 -> mask.secondaryMasked = requested
                    }
                    controller.applyVideoMask()
                    // The callback fires only for an explicit roomId, with that raw id, so a blank
                    // request updates the mask without notifying.
                    if (!roomId.isBlank()) {
                        controller.onVideoMaskChanged?.invoke(roomId, controller.isVideoMasked())
                    }
                    val masked = controller.isVideoMasked()
                    val room = if (roomId.isBlank()) controller.currentRoomId ?: "" else roomId
                    // This label depends only on SDK_INT and appears only in the log.
                    val renderer = if (Build.VERSION.SDK_INT >= 31) "RENDER_EFFECT" else "STATIC_IMAGE"
                    val msg = "videoMasked=$masked source=$source requested=$requested room=$room renderer=$renderer"
                    if (DebugFlags.enabled) {
                        Log.i("LiveSDK.RTC", msg)
                    }
                } else {
                    val msg = "videoMask ignored source=$source room=$roomId current=${controller.currentRoomId ?: ""}"
                    if (DebugFlags.enabled) {
                        Log.i("LiveSDK.RTC", msg)
                    }
                }
            }
        }
    }
}
