package app.input

/** A key bound to an action: its key code. */
class KeyBinding(val code: Int)
