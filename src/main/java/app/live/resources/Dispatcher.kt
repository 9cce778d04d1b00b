package app.live.resources

import java.util.IdentityHashMap

/** A pair of values; kind 6 is a two-way identity map pair (forward in primary, reverse in secondary). */
class Dispatcher(val primary: Any, val secondary: Any) {
    constructor(kind: Int) : this(IdentityHashMap<Any?, Any?>(), IdentityHashMap<Any?, Any?>())
}
