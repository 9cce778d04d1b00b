package app.call.session

/** Receives the result code of a join and hands it to the controller's thread. */
class JoinCallback(private val kind: Int, private val owner: ChatRoomClient, private val request: PendingRoom) {
    fun onResult(code: Int) = owner.post(RoomEventLambda(owner, request, code))
}
