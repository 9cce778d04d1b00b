package functions

/** A two-argument callback (kotlin Function2). */
typealias EventCallback = (Any?, Any?) -> Any?
