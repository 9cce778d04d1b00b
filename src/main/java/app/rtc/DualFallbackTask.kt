package app.rtc

import kotlin.jvm.internal.Ref

/**
 * Dual-channel fallback steps for an Ex room whose frame has not shown: kind 0 reveals the frame
 * from the known uid (sets [result] when revealed), kind 1 tells whether the Ex feed already has a
 * native frame on its canvas.
 */
class DualFallbackTask private constructor(
    val controller: RtcController,
    val roomId: String,
    val result: Ref.BooleanRef,
    val kind: Int,
) : () -> Unit {
    constructor(controller: RtcController, activated: Ref.BooleanRef, roomId: String) : this(controller, roomId, activated, 0)

    constructor(controller: RtcController, roomId: String, nativeHot: Ref.BooleanRef) : this(controller, roomId, nativeHot, 1)

    override fun invoke() {
        val ex = controller.exChannels
        result.element = when (kind) {
            0 -> ex.onFrameReady(ex.getRemoteUid(roomId), roomId, "dual_fallback")
            else -> ex.isRoomRenderable(roomId)
        }
    }
}
