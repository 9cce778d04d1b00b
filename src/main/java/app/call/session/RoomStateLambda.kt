/*
 * Applies generation-gated updates: each kind compares the carried generation with a counter and
 * acts only if the generation is newer or still current. Kind 0 connects with new params. Kind 1
 * runs an action only for the current listener generation. Kind 2 switches the desired room. The
 * remaining kind syncs the metrics identity from a LiveConfig and a TokenStore. Because of this
 * gating, late callbacks from superseded connects, listeners or room intents drop out without
 * effect.
 */
package app.call.session

import com.zb.live.sdk.LiveConfig
import app.bridge.SdkRuntime
import app.logging.LiveLog
import live.auth.TokenStore

@Suppress("UNCHECKED_CAST")
class RoomStateLambda(
    private val kind: Int,
    private val generation: Long,
    private val room: Any?,
    private val payload: Any?
) : () -> Any? {

    constructor(generation: Long, connection: ChatRoomClient, action: () -> Any?) : this(1, generation, connection, action)

    override fun invoke(): Any? {
        when (kind) {
            0 -> with(room as ChatRoomClient) {
                // The comparison is strictly greater, so a repeated or older generation is
                // ignored. For example, with connectSequence at 5, generation 5 does nothing and
                // generation 6 connects.
                if (this@RoomStateLambda.generation > connectSequence) {
                    connectSequence = this@RoomStateLambda.generation
                    ChatRoomClient.connect(this, payload as ConnectionParams)
                }
            }
            // Uses equality rather than ordering, so an action registered under any other listener
            // generation is discarded.
            1 ->
                if (generation == (room as ChatRoomClient).listenerGeneration) {
                    (payload as () -> Any?).invoke()
                }
            2 -> with(room as ChatRoomClient) {
                // The intent sequence advances before the blank check, so a blank room id still
                // supersedes older intents.
                if (this@RoomStateLambda.generation > roomIntentSequence) {
                    roomIntentSequence = this@RoomStateLambda.generation
                    val nextRoomId = payload as String
                    if (nextRoomId.isBlank()) return@with
                    // Requesting the current room again while it is joining or joined is a no-op.
                    if (nextRoomId == roomId &&
                        !isTerminatedNow() &&
                        (roomState == RoomStatus.JOINING ||
                            roomState == RoomStatus.JOINED)
                    ) {
                        return@with
                    }
                    // These are captured before roomId changes, so the old rooms can still be left
                    // below.
                    val currentJoinedRoomId = joinedRoomId
                    val previous = previousRoomId
                    roomId = nextRoomId
                    // 房间归属立即切换到新的串行链路，暂不暴露为可发消息房间。
                    joinedRoomId = null
                    sequence++
                    joinRetryCount = 0
                    resetTerminal()
                    joinTimeoutSequence++
                    joinRetryScheduled = false
                    // At most one room is left, and previousRoomId takes priority over the joined
                    // room.
                    when {
                        previous != null && previous != nextRoomId ->
                            leaveRoom(previous)
                        currentJoinedRoomId != null &&
                            currentJoinedRoomId != nextRoomId ->
                            leaveRoom(currentJoinedRoomId)
                    }
                    // JOINING is reported only while an earlier join request is still pending.
                    roomState = if (joinRequest == null) {
                        RoomStatus.WAITING_FOR_ACCOUNT
                    } else {
                        RoomStatus.JOINING
                    }
                    publishState()
                    // 已连接时立即申请加入新房间。
                    if (autoRejoin && status == AccountStatus.CONNECTED) {
                        joinRoom()
                    }
                }
            }
            else -> with(room as LiveConfig) {
                // 仅当 SDK 代次未变化时同步统计身份。
                if (this@RoomStateLambda.generation == SdkRuntime.generation.get()) {
                    val metrics = SdkRuntime.metrics
                    val identity = payload as TokenStore
                    // Falls back to the config's hostUid when the stored chat user id is blank.
                    val userId = identity.chatUserId.ifBlank { hostUid }
                    val appId = this.appId
                    if (!userId.isNullOrBlank()) {
                        metrics.userId = userId
                    }
                    if (!appId.isNullOrBlank()) {
                        metrics.appId = appId
                    }
                    if (metrics.config.debuggable) {
                        LiveLog.debug(
                            "Metrics",
                            "identify user_id=" + metrics.userId + " merchant_id=" + metrics.appId
                        )
                    }
                    // The smoke-test event depends on the config's own debuggable flag, not on the
                    // metrics config.
                    if (this.debuggable) {
                        SdkRuntime.metrics.track(
                            "_sdk_smoke_test",
                            mapOf(
                                "mode" to "builtin",
                                "fileUpload" to true,
                                "apiBase" to SdkRuntime.domainRouter.currentBaseUrl()
                            )
                        )
                    }
                }
            }
        }
        return Unit
    }
}
