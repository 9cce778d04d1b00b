/*
 * Runs a token login synchronously inside invoke, clearing any logged-in session first and
 * reporting synchronous failures to the callback.
 */
package app.call.session

import io.agora.chat.ChatClient

/**
 * 使用聊天 token 登录聊天服务。
 * 如果当前已有用户登录，会先退出再登录。
 */
class TokenLoginTask(
    private val manager: ChatRoomManager,
    private val userId: String,
    private val token: String,
    private val callback: RetryCallback,
    private val logger: ImManager
) : () -> Unit {
    override fun invoke() {
        try {
            // A throwing currentUser read counts as no user, so no logout is attempted.
            val currentUser = runCatching { ChatClient.getInstance().currentUser }.getOrNull()
            if (!currentUser.isNullOrBlank()) {
                ChatClient.getInstance().logout(false)
            }
            ChatClient.getInstance().loginWithToken(userId, token, LoginCallbackAdapter(callback))
        } catch (throwable: Throwable) {
            ImManager.logError("loginWithToken throw", throwable)
            // -1 is reported when either logout or loginWithToken throws.
            callback.onResult(-1)
        }
    }
}
