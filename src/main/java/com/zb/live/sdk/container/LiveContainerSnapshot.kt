/*
 * Captures a container's room, mode and session state as an immutable value and flattens it into a
 * string-keyed map, enums as names and nested objects via their own toMap.
 */
package com.zb.live.sdk.container

data class LiveContainerSnapshot(
    val mode: LiveContainerMode,
    val overlay: LiveOverlayState,
    val roomId: String,
    val playing: Boolean,
    val capabilities: LiveRoomCapabilities,
    val session: LiveEnterSession? = null,
    val rtcUpgradedInPlace: Boolean = false,
    val errorMessage: String? = null,
    val switchGeneration: Int = 0,
    val feedNavContext: String = "recommend",
) {
    /**
     * A null session or errorMessage is kept as a null value in the map, not dropped.
     */
    fun toMap(): Map<String, Any?> = mapOf(
        "mode" to mode.name,
        "overlay" to overlay.name,
        "roomId" to roomId,
        "playing" to playing,
        "capabilities" to capabilities.toMap(),
        "session" to session?.toMap(),
        "rtcUpgradedInPlace" to rtcUpgradedInPlace,
        "errorMessage" to errorMessage,
        "switchGeneration" to switchGeneration,
        "feedNavContext" to feedNavContext,
    )
}
