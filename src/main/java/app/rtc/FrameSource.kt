package app.rtc

/** The path a first frame was reported through. */
enum class FrameSource {
    PHYSICAL_FIRST_FRAME,
    DECODING,
    REBIND_GUARD,
    SYNTHESIZED,
}
