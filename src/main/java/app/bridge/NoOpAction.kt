package app.bridge

/** An action object run by ChatActionFunction's last kind; it has nothing to do on its own. */
class NoOpAction {
    companion object {
        @JvmStatic
        fun run(target: NoOpAction) {}
    }
}
