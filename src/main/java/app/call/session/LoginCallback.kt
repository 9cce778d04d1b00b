/*
 * Invoked with no arguments, it either hands a login result to ChatRoomClient.onLoginResult or
 * handles an SDK initialization result for the owner. An initialization result is ignored unless
 * its generation and sequence still equal the owner's generation and initAttempt. A failure ends
 * the account silently. Success registers the listeners once, then either reports the account
 * connected and joins, or starts a login.
 */
package app.call.session

import io.agora.chat.ChatClient

// kind 0 handles the SDK initialization result, kind 1 forwards a login result
class LoginCallback private constructor(
    private val kind: Int,
    private val owner: ChatRoomClient,
    private val generation: Long,
    private val sequence: Long,
    private val code: Int
) : () -> Unit {

    constructor(generation: Long, owner: ChatRoomClient, sequence: Long, code: Int) : this(0, owner, generation, sequence, code)

    constructor(owner: ChatRoomClient, generation: Long, sequence: Long, code: Int) : this(1, owner, generation, sequence, code)

    override fun invoke() {
        if (kind != 0) {
            ChatRoomClient.onLoginResult(generation, owner, sequence, code)
            return
        }
        if (generation != owner.generation || sequence != owner.initAttempt) return
        if (code != 0) {
            owner.setError(code, ErrorKind.CONFIG, false)
            // The CONFIG error set just before survives, because terminate keeps the existing
            // error when silent.
            owner.terminate(code, true)
            owner.logger("initialize failed code=$code")
            return
        }
        if (!owner.listenersRegistered) {
            val session = owner.roomManager
            // The raised listenerGeneration and session generation go to the invoker and
            // listeners; connect raises listenerGeneration again when it removes them.
            val listenerGeneration = ++owner.listenerGeneration
            val invoker = DelayedInvoker(owner, listenerGeneration)
            session.generation += 1
            val version = session.generation
            val connectionListener = ConnectionStateListener(session, version, invoker)
            val roomChangeListener = ChatRoomListener(session, version, invoker)
            session.connectionListener = connectionListener
            session.chatRoomListener = roomChangeListener
            val chatClient = ChatClient.getInstance()
            chatClient.addConnectionListener(connectionListener)
            chatClient.chatroomManager().addChatRoomChangeListener(roomChangeListener)
            // the message listener is added only once per session
            if (session.imManager.messageListenerAdded.compareAndSet(false, true)) {
                chatClient.chatManager().addMessageListener(session.imManager.messageListener)
            }
            owner.listenersRegistered = true
        }
        val credentials = owner.credentials ?: return
        // If the SDK already reports this user as logged in, login is skipped.
        if (owner.roomManager.isLoggedInAs(credentials.userId)) {
            owner.status = AccountStatus.CONNECTED
            owner.clearResolvedError()
            owner.publishState()
            if (owner.autoRejoin && !owner.isTerminatedNow()) owner.joinRoom()
        } else {
            owner.status = AccountStatus.DISCONNECTED
            owner.login(generation)
        }
    }
}
