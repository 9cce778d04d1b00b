/*
 * Immutable value holding one feed slot's room, channel, uids, TextureView, connection and its
 * joined and first-frame flags.
 */
package app.rtc

import android.view.TextureView

import io.agora.rtc2.RtcConnection

data class SlotSnapshot(
    val roomId: String,
    val channel: String,
    val hostUid: Int,
    val remoteUid: Int,
    val textureView: TextureView?,
    val connection: RtcConnection,
    val firstFrame: Boolean,
    val joined: Boolean,
    val localUid: Int,
)
