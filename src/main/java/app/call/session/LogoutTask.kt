/*
 * Calls logout(false) on the shared chat client and turns any throwable into a failed Result
 * instead of letting it propagate.
 */
package app.call.session

import io.agora.chat.ChatClient

/**
 * 退出聊天服务。
 */
class LogoutTask : () -> Result<Any> {
    override fun invoke(): Result<Any> {
        return runCatching {
            ChatClient.getInstance().logout(false)
        }
    }
}
