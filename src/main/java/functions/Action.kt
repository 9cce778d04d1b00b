package functions

/** A no-argument callback (kotlin Function0). */
typealias Action = () -> Any?
