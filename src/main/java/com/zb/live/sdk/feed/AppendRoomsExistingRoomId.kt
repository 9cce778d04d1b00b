package com.zb.live.sdk.feed

/** Key used to find rooms that are already in the list when appending. */
internal object AppendRoomsExistingRoomId : (LiveFeedRoom) -> String {
    /**
     * Rooms with the same roomId count as already present, whatever their other fields.
     */
    override fun invoke(it: LiveFeedRoom): String = it.roomId
}
