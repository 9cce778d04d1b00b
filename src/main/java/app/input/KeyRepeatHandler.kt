package app.input

/** Repeats a held key: remembers the key last reported down, forgets it when it is released. */
class KeyRepeatHandler {
    var heldKey: Int? = null

    fun handle(pressed: Boolean, keyCode: Int, downTime: Long, eventTime: Long) {
        heldKey = if (pressed) keyCode else heldKey.takeIf { it != keyCode }
    }
}
