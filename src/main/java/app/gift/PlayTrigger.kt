package app.gift

/** Why a gift file is preloaded; a higher priority is fetched first. */
enum class PlayTrigger(val priority: Int) {
    EVENT(3),
    VISIBLE(2),
    BACKGROUND(1),
}
