/*
 * Maps a feed room to its roomId, usable as an identity key.
 */
package com.zb.live.sdk.feed

private val knownRoomIdSelector: (LiveFeedRoom) -> String = { it.roomId }
