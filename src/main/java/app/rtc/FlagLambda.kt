/*
 * Applies one boolean to a target object, with the job chosen by kind. Kinds 0 to 2 set an
 * audio-related flag and rerun RtcController.applyAudioMute with a reason tag. Kind 3 stops the
 * controller and may tear down the engine, and kind 4 drives chat-room auto-join. Other kinds
 * switch a LiveConnection between foreground and background, possibly restoring its state and
 * authentication. target is cast without a check, so a kind paired with the wrong object type
 * throws ClassCastException.
 */
package app.rtc

import android.util.Log
import app.call.session.ChatRoomClient
import app.callbacks.Action
import app.connection.ConnectionState
import app.connection.LiveConnection
import app.connection.SessionPhase
import app.debug.DebugFlags
import io.agora.rtc2.RtcEngine

// kinds 0-3 act on a RtcController, kind 4 on a ChatRoomClient, any other kind on a LiveConnection
class FlagLambda(
    val target: Any,
    val flag: Boolean,
    val kind: Int,
) : Action {

    override fun invoke() {
        when (kind) {
            0 -> {
                val controller = target as RtcController
                // Only a real change logs and reapplies the mute, so repeating the same value does
                // nothing.
                if (controller.feedPreviewPaused != flag) {
                    controller.feedPreviewPaused = flag
                    controller.log("RTC_FEED_PREVIEW_PAUSED paused=${if (flag) 1 else 0}")
                    RtcController.applyAudioMute(controller, "feed_preview")
                }
            }
            1 -> {
                val controller = target as RtcController
                // Unlike kind 0, kinds 1 and 2 reapply the mute even when the value did not
                // change.
                controller.hostInBackground = flag
                RtcController.applyAudioMute(controller, if (flag) "host_background" else "host_foreground")
            }
            2 -> {
                val controller = target as RtcController
                controller.h5Muted = flag
                RtcController.applyAudioMute(controller, "h5_mute")
            }
            3 -> {
                val controller = target as RtcController
                // stop runs in every case. The engine is torn down only when flag asks for it or
                // the controller is disabled.
                controller.stop()
                if (flag || !controller.enabled) {
                    val engine = controller.engine
                    if (engine != null) {
                        // The field is nulled before teardown, so the controller no longer holds
                        // this engine even if leaveChannel or destroy throws.
                        controller.engine = null
                        try {
                            engine.leaveChannel()
                        } catch (ignored: Throwable) {
                        }
                        try {
                            // RtcEngine.destroy is the static SDK call, not a method on the
                            // instance. A stack trace is logged only when DebugFlags.enabled.
                            RtcEngine.destroy()
                        } catch (e: Throwable) {
                            if (DebugFlags.enabled) {
                                Log.e("LiveSDK.RTC", "RtcEngine.destroy failed", e)
                            } else {
                                Log.e("LiveSDK.RTC", "RtcEngine.destroy failed")
                            }
                        }
                        if (DebugFlags.enabled) {
                            Log.i("LiveSDK.RTC", "RtcEngine destroyed")
                        }
                    }
                }
            }
            4 -> {
                val client = target as ChatRoomClient
                // The chat room's auto-join is switched; switching it on joins now when connected.
                client.autoRejoin = flag
                if (flag) client.joinRoom()
            }
            else -> {
                val connection = target as LiveConnection
                // Nothing happens unless foreground actually changes. Each real switch, in either
                // direction, bumps stateVersion and clears retryScheduled.
                if (connection.foreground != flag) {
                    connection.foreground = flag
                    connection.stateVersion += 1L
                    connection.retryScheduled = false
                    // Going to the background only records the flag. Returning to the foreground
                    // may restore the connection.
                    if (flag) {
                        val endpoint = connection.lastEndpoint
                        // The state is set to CONNECTED directly, without a reconnect, only when
                        // it is not TERMINAL, an endpoint is known and its host is reachable.
                        if (connection.state != ConnectionState.TERMINAL && endpoint != null &&
                            connection.network.isReachable(endpoint.host)
                        ) {
                            connection.reconnectPending = false
                            connection.state = ConnectionState.CONNECTED
                            connection.notifyStateChanged()
                        }
                        // A connected session that is not authenticated is then re-authenticated.
                        // Any pending attempt is cancelled first, and without an account the phase
                        // becomes WAITING_FOR_ACCOUNT.
                        if (connection.session != null && connection.state == ConnectionState.CONNECTED &&
                            !connection.isAuthenticated()
                        ) {
                            if (connection.account == null) {
                                connection.phase = SessionPhase.WAITING_FOR_ACCOUNT
                            }
                            connection.cancelPendingAuth()
                            connection.authenticate()
                        }
                    }
                }
            }
        }
    }
}
