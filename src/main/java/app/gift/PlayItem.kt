package app.gift

/** One enqueued gift animation. */
data class PlayItem(
    val source: String,
    val loops: Int,
    val fullScreen: Boolean,
    val epoch: Int,
    val cacheRetryCount: Int,
)
