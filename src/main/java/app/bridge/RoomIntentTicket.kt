/*
 * Groups a runtime generation, three version counters and a business room id.
 */
package app.bridge

data class RoomIntentTicket(
    val runtimeGeneration: Long,
    val fenceVersion: Long,
    val joinVersion: Long,
    val credentialVersion: Long,
    val businessRoomId: String
)
