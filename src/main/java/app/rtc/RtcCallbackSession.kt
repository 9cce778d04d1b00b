/*
 * Holds the session a callback belongs to, so an incoming callback's room, channel, generation and
 * uids can be compared against it.
 */
package app.rtc

data class RtcCallbackSession(
    val generation: Int,
    val roomId: String?,
    val channel: String?,
    val expectedHostUid: Int,
    val activeDefaultGeneration: Int,
    val awaitingDefaultJoinGeneration: Int
) {
    /**
     * An expectedHostUid of zero or less accepts any uid; for example, 0 accepts 42, while 42
     * accepts only 42.
     */
    fun matchesHostUid(uid: Int): Boolean = expectedHostUid <= 0 || uid == expectedHostUid

    /**
     * A callbackUid of zero or less skips the uid check; with expected host 42, callbackUid 0 or
     * 42 passes and 7 fails.
     */
    fun matchesSession(
        roomId: String?,
        generation: Int,
        hostUid: Int,
        channel: String?,
        callbackUid: Int
    ): Boolean {
        // Blank room or channel never matches, and hostUid must equal expectedHostUid exactly, with no
        // wildcard.
        return this.generation == generation &&
            !this.roomId.isNullOrBlank() &&
            this.roomId == roomId &&
            !this.channel.isNullOrBlank() &&
            this.channel == channel &&
            expectedHostUid == hostUid &&
            (callbackUid <= 0 || matchesHostUid(callbackUid))
    }
}
