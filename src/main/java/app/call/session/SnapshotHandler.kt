/*
 * Handles IM session events by kind. Kind 0 logs token expiry and notifies token listeners. Kind 1
 * logs a terminal logout code. Any other kind takes a Snapshot. If a room is joined, it requests
 * that room's history at most once per room and generation by submitting FetchHistoryTask to the
 * room manager's worker. It then dispatches the snapshot, converted to a connection state, to the
 * snapshot listeners.
 */
package app.call.session

class SnapshotHandler(
    private val imManager: ImManager,
    private val kind: Int,
) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            0 -> {
                val expired = value as Boolean
                // Expired and soon-to-expire tokens log different text but send the same
                // tokenWillExpire call.
                val message = if (expired) "token expired; requesting fresh credentials" else "token will expire"
                ImManager.logInfo(message)
                imManager.tokenDispatcher.dispatch(imManager.tokenListeners, ListenerCalls.tokenWillExpire)
            }
            1 -> {
                val code = (value as Number).toInt()
                ImManager.logError("terminal IM logout code=$code", null)
            }
            else -> {
                val snapshot = value as Snapshot
                run request@{
                    if (snapshot.roomState == RoomStatus.JOINED) {
                        val roomId = snapshot.joinedRoomId
                        if (roomId != null) {
                            val historyRequest = imManager.historyRequest
                            val generation = snapshot.roomGeneration
                            // History is requested once per room and generation.
                            synchronized(historyRequest) {
                                if (roomId == historyRequest.value as String?) {
                                    val lastGeneration = historyRequest.generation as Long?
                                    if (lastGeneration != null && generation == lastGeneration) {
                                        // This leaves only the history block; the state dispatch
                                        // below still runs.
                                        return@request
                                    }
                                }
                                // The room and generation are recorded before submission, so a
                                // repeat snapshot is skipped even when submit below returns null.
                                historyRequest.value = roomId
                                historyRequest.generation = generation
                            }
                            val loader = imManager.roomManager
                            val task = FetchHistoryTask(loader, roomId, snapshot.roomGeneration, loader.imManager)
                            // A null from submit is logged as a disposed worker.
                            if (loader.worker.submit(task) == null) {
                                ImManager.logWarning("historyMessages skipped room=$roomId disposed=true")
                            }
                        }
                    }
                }
                // Runs for every snapshot, whether or not a room is joined.
                val imSnapshot = with(imManager) { snapshot.toConnectionState() }
                imManager.dispatcher.dispatch(imManager.snapshotListeners, ResultDispatcher(imSnapshot, 0))
            }
        }
    }
}
