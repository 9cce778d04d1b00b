package app.rtc

/** Where one Ex-channel room slot stands. */
enum class FeedStatus {
    JOINING,
    JOINED,
    LEAVING,
}
