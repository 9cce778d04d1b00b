/*
 * Runs one of three posted jobs chosen by type, with target cast and value read differently for
 * each job. For type 0, the controller gets a stream-lost event only if the join generation
 * captured in value is still current and no host is active. For type 1, the focus change value is
 * turned into player commands and focus states on the listener's controller. For any other type,
 * the platform channel is told whether bit 4 of value is clear.
 */
package app.rtc

import android.util.Log
import app.debug.DebugFlags
import app.live.resources.Dispatcher
import app.media.FocusChangeListener
import app.messaging.ChannelInvoker
import app.util.LogUtil
import io.flutter.plugin.platform.PlatformPlugin
import java.util.Arrays

// type 0: join timeout check, 1: audio focus change, otherwise: system UI visibility change
class TaskRunnable(
    val target: Any,
    val value: Int,
    val type: Int,
) : Runnable {
    /**
     * This is the join-timeout form: the generation captured at post time goes into value, so a
     * later join turns the check into a no-op.
     */
    constructor(joinGeneration: Int, controller: RtcController) : this(controller, joinGeneration, 0)

    override fun run() {
        when (type) {
            0 -> {
                val controller = target as RtcController
                if (value == controller.joinGeneration.get() && !controller.hostActive) {
                    if (DebugFlags.enabled) Log.w("LiveSDK.RTC", "no stream within 15000ms after join")
                    controller.handleStreamLost("noStreamTimeout")
                }
            }
            1 -> {
                val focusController = (target as FocusChangeListener).controller
                when (value) {
                    1 -> {
                        focusController.setFocusState(2)
                        val handle = focusController.playerHandle
                        if (handle != null) {
                            val player = handle.player
                            player.onFocusCommand(1, 1, player.wantsPlayback())
                        }
                    }

                    -2, -3 -> {
                        // For -3, state 4 is set unless contentType is 1. For -2, and for -3 with
                        // contentType 1, the player gets command 0 and state 3 is set.
                        if (value != -2 && focusController.attributes?.contentType != 1) {
                            focusController.setFocusState(4)
                        } else {
                            val handle = focusController.playerHandle
                            if (handle != null) {
                                val player = handle.player
                                player.onFocusCommand(0, 1, player.wantsPlayback())
                            }
                            focusController.setFocusState(3)
                        }
                    }

                    -1 -> {
                        val handle = focusController.playerHandle
                        if (handle != null) {
                            val player = handle.player
                            // On this full loss, the player gets command -1 before focus is
                            // abandoned and state 1 is set.
                            player.onFocusCommand(-1, 2, player.wantsPlayback())
                        }
                        focusController.abandonFocus()
                        focusController.setFocusState(1)
                    }

                    else -> LogUtil.warn(value, "Unknown focus change type: ", "AudioFocusManager")
                }
            }

            else -> {
                val host = (target as PlatformPlugin).platformChannel
                // With bit 4 clear, true is sent; with it set, false is sent.
                if ((value and 4) == 0) {
                    ((host.channel as Dispatcher).primary as ChannelInvoker).send("SystemChrome.systemUIChange", Arrays.asList(true), null)
                } else {
                    ((host.channel as Dispatcher).primary as ChannelInvoker).send("SystemChrome.systemUIChange", Arrays.asList(false), null)
                }
            }
        }
    }
}
