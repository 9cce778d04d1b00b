/*
 * Holds one snapshot of chat connection and room state as an immutable value.
 */
package app.call.session

/**
 * 聊天连接状态。
 */
data class ConnectionState(
    val account: String,
    val room: String,
    val userId: String?,
    val desiredRoomId: String?,
    val joinedRoomId: String?,
    val errorCode: Int?,
    val errorKind: String?,
    val recoverable: Boolean,
) {
    /**
     * Replaces the generated form with a State( prefix, keeping all eight fields in declaration
     * order.
     */
    override fun toString(): String =
        "State(account=$account, room=$room, userId=$userId, desiredRoomId=$desiredRoomId, joinedRoomId=$joinedRoomId, errorCode=$errorCode, errorKind=$errorKind, recoverable=$recoverable)"
}
