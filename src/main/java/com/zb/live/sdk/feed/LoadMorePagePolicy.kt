package com.zb.live.sdk.feed

/** Load-more result policy for live home feed. */
internal object LoadMorePagePolicy {
  /** Maximum consecutive pages with all rooms already known before stopping. */
  const val MAX_CONSECUTIVE_SKIPPED_PAGES = 3

  /**
   * Keep only rooms not already present in [knownRoomIds] (mutated to include new ids).
   *
   * @return new rooms not seen before, in page order, each [LiveFeedRoom.roomId] unique and not blank.
   */
  fun freshRooms(knownRoomIds: MutableSet<String>, incoming: List<LiveFeedRoom>): List<LiveFeedRoom> =
    incoming.filter { room ->
      !room.roomId.isNullOrBlank() && knownRoomIds.add(room.roomId)
    }

  /**
   * Whether to load the next page right away: only when the applied page added no new rooms,
   * more pages exist and the skip limit is not reached yet.
   *
   * @param freshCount new rooms added to feed (after dedup)
   * @param hasMore API indicates more pages
   * @param consecutiveSkippedPages pages whose rooms were all already known
   */
  fun shouldContinue(freshCount: Int, hasMore: Boolean, consecutiveSkippedPages: Int): Boolean {
    // Any fresh room stops auto-loading. With the limit at 3, skipped counts 0, 1 and 2 continue
    // and 3 stops.
    if (freshCount != 0) return false
    if (!hasMore) return false
    return consecutiveSkippedPages < MAX_CONSECUTIVE_SKIPPED_PAGES
  }
}
