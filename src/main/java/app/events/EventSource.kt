package app.events

import kotlinx.coroutines.flow.Flow

/** A stream of events, collected with a collector. */
typealias EventSource = Flow<Any?>
