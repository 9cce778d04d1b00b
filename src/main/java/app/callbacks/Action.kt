package app.callbacks

/** A posted step with no result. */
typealias Action = () -> Unit
