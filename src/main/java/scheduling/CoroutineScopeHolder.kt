package scheduling

/** The scope the domain router launches its background work in. */
typealias CoroutineScopeHolder = kotlinx.coroutines.CoroutineScope
