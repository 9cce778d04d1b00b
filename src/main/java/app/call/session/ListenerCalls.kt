package app.call.session

/** How each kind of IM listener is called by a dispatcher. */
object ListenerCalls {
    /** Token listeners are `() -> Any?` tasks that fetch a fresh token. */
    val tokenWillExpire: (Any?) -> Any? = { listener -> (listener as () -> Any?).invoke() }
}
