package c

/** An action object run by ChatActionFunction kinds 5 and 6; it has nothing to do on its own. */
class I_2 {
    fun f() {}
}
