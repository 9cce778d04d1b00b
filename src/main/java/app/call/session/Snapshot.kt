/*
 * Immutable view of account and room status, desired versus joined room, generation and the
 * current error.
 */
package app.call.session

data class Snapshot internal constructor(
      val accountState: AccountStatus,
      val roomState: RoomStatus,
      val userId: String?,
      val desiredRoomId: String?,
      val joinedRoomId: String?,
      val roomGeneration: Long,
      val errorCode: Int?,
      val errorKind: ErrorKind?,
      val recoverable: Boolean
)
