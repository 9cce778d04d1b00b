package app.rtc

/** Who asks for the video mask: ordinal 0 sets the primary mask, 1 the secondary. */
enum class VideoMaskSource {
    APP_ACCESS,
    TICKET,
}
