package app.bridge

/** An action object run by ChatActionFunction's last kind; it has nothing to do on its own. */
class X_2 {
    companion object {
        @JvmStatic
        fun a(target: X_2) {}
    }
}
