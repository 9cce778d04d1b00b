/*
 * Declares which room features are enabled, exposes them as a map and offers two presets.
 */
package com.zb.live.sdk.container

/** 房间能力声明。 */
data class LiveRoomCapabilities(
    val chat: Boolean = false,
    val gift: Boolean = false,
    val share: Boolean = false,
) {
    fun toMap(): Map<String, Any?> = mapOf(
        "chat" to chat,
        "gift" to gift,
        "share" to share,
    )

    companion object {
        // FEED keeps every default, so chat, gift and share are all false.
        val FEED = LiveRoomCapabilities()
        val ROOM = LiveRoomCapabilities(chat = true, gift = true, share = true)
    }
}
