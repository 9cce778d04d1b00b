package app.render

import app.rtc.FrameSource

/** A recycled canvas may still show the previous room's frame: only a physical first frame reveals it. */
object RevealGate {
    fun allows(source: FrameSource, recycled: Boolean): Boolean =
        !recycled || source == FrameSource.PHYSICAL_FIRST_FRAME
}
