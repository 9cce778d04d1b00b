/*
 * Bundles unrelated deferred actions behind one function type, choosing the behaviour by kind and
 * casting the untyped target and arg to whatever that kind expects. The kinds cover client
 * connect, join-failure handling, guarded execution, leaving a chat room through the Agora chat
 * SDK, attaching RTC views, rendering live UI state, checking the current RTC room and saving chat
 * credentials. A mismatch between kind and target or arg fails with ClassCastException at invoke
 * time. Kinds 4, 8 and the last kind return a value; the rest return Unit.
 */
package app.call.session

import android.graphics.Color
import util.SdkHelpers
import android.view.TextureView
import android.view.ViewGroup
import android.widget.FrameLayout
import app.bridge.RoomCredentialRequest
import app.bridge.SdkRuntime
import app.live.LiveUiState
import app.live.LvActivity
import app.rtc.RtcController
import io.agora.chat.ChatClient
import live.auth.AccountInfo

@Suppress("UNCHECKED_CAST")
class RoomActionLambda(
    private val kind: Int,
    private val target: Any?,
    private val arg: Any?
) : () -> Any? {

    /**
     * Builds kind 2, whose action runs only while the client is not closed.
     */
    constructor(connection: ChatRoomClient, action: () -> Any?) : this(2, connection, action)

    @Suppress("UNUSED_PARAMETER")
    constructor(owner: ChatRoomManager, roomId: String, imManager: ImManager) : this(4, roomId, imManager)

    override fun invoke(): Any? {
        when (kind) {
            0 -> with(target as ChatRoomClient) {
                // 递增连接序号，到达上限后保持不变。
                connectSequence = if (connectSequence != Long.MAX_VALUE) connectSequence + 1 else Long.MAX_VALUE
                ChatRoomClient.connect(
                    this,
                    arg as ConnectionParams
                )
            }

            1 -> with(target as ChatRoomClient) {
                val pending = arg as PendingRoom
                // Acts only if this exact request is still pending; a callback for a request that
                // a newer join replaced does nothing.
                if (joinRequest != pending) return@with
                // 先清空当前请求，再按失败处理。
                joinRequest = null
                onJoinFailed(pending, -2)
            }

            2 -> with(target as ChatRoomClient) {
                if (!closed) (arg as () -> Any?).invoke()
            }

            3 -> with(target as DelayedInvoker) {
                // Posts a RoomIdLambda leave handler for the invoker's owner, so the leave is
                // handled through the invoker rather than inline.
                post(RoomIdLambda(arg as String, owner))
            }

            // runCatching turns an SDK exception into a logged failure, and the Result is returned
            // to the caller.
            4 -> return runCatching {
                ChatClient.getInstance()
                    .chatroomManager()
                    .leaveChatRoom(target as String)
            }.onFailure { ImManager.logError("leaveChatRoom failed", it) }

            5 -> with(target as RtcController) {
                val parent = arg as ViewGroup
                rootView = parent
                val host = containerView
                // The container is created once and then reused, so later calls only move it to
                // the new parent.
                if (host == null) {
                    val layout = FrameLayout(parent.context)
                    layout.layoutParams = FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT
                    )
                    layout.setBackgroundColor(Color.TRANSPARENT)
                    containerView = layout
                } else {
                    // 复用已有视图前先从原父容器移除。
                    (host.parent as? ViewGroup)?.removeView(host)
                }
                // Clearing the parent first leaves the container as its only child.
                parent.removeAllViews()
                parent.addView(containerView)
            }

            6 -> with(target as TextureView?) {
                if (this != null) {
                    val controller = arg as RtcController
                    controller.setRemoteView(this)
                    val uid = controller.remoteUid
                    // Reattach only while a remote feed is active and the uid passes SdkHelpers.isValidUid.
                    if (controller.remoteFeedActive && SdkHelpers.isValidUid(uid)) {
                        controller.log(
                            "RTC_REATTACH_FEED room=${controller.currentRoomId ?: ""} ${this.width}x${this.height}"
                        )
                        if (controller.connection != null && controller.engineReady) {
                            controller.setRemoteView(this)
                            controller.applyVideoMask()
                            val roomId = controller.currentRoomId
                            if (roomId != null) {
                                // If the exChannels canvas for this room rebinds,
                                // setupRemoteVideoEx is used; otherwise the regular remote binding
                                // is used.
                                if (controller.exChannels.rebindCanvas(roomId, this, false)) {
                                    controller.setupRemoteVideoEx(this, uid)
                                } else {
                                    controller.bindRemoteVideo(this, uid)
                                }
                            } else {
                                controller.bindRemoteVideo(this, uid)
                            }
                        } else {
                            // 引擎或频道未就绪时，记录待渲染状态。
                            controller.canvasDirty = true
                            controller.primaryFrameReady = false
                            controller.markRemoteFeed(uid, true)
                            controller.applyVideoMask()
                            if (SdkHelpers.isValidUid(uid)) {
                                if (controller.canNotifyFeed()) {
                                    controller.onRemoteFeedReady?.invoke(uid)
                                }
                            }
                        }
                    }
                }
            }

            7 -> with(target as LvActivity) {
                renderer.render(arg as LiveUiState)
            }

            // Returns whether the runtime RTC controller is currently in the given room id.
            8 -> return SdkRuntime.rtc.currentRoomId == (arg as String)

            else -> {
                // Any other kind stores the account's expiry, app key, user id and token in the
                // request session's token store and returns that call's result.
                val info = arg as AccountInfo
                return (target as RoomCredentialRequest)
                    .session
                    .tokenStore
                    .saveChatCredentials(
                        info.expiresAt,
                        info.appKey,
                        info.userId,
                        info.token
                    )
            }
        }
        return Unit
    }
}
