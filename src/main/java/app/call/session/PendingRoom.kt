package app.call.session

/**
 * One join request in flight, tagged with the generation and room sequence it was made under.
 */
class PendingRoom(val generation: Long, val sequence: Long, val joinSeq: Long, val roomId: String)
