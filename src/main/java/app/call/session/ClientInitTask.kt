package app.call.session

import android.view.ViewGroup
import io.agora.chat.ChatClient
import io.agora.chat.ChatOptions
import java.security.cert.Certificate
import java.security.cert.X509Certificate

/**
 * The primary constructor stores arguments in the order arg3, arg1, arg2.
 */
class ClientInitTask(
    private val arg3: Any?,
    private val arg1: Any?,
    private val arg2: Any?,
    private val kind: Int,
) : () -> Any? {

    /**
     * roomId becomes arg3, callback becomes arg1 and manager becomes arg2.
     */
    constructor(roomId: String, manager: ImManager, callback: JoinCallback) : this(roomId, callback, manager, 1)
    /**
     * hostname becomes arg3, pinner becomes arg1 and the certificate list becomes arg2.
     */
    constructor(pinner: R3.e_2, trustedCerts: List<*>, hostname: String) : this(hostname, pinner, trustedCerts, 2)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Result codes are 0 for ready, -3 when the client was already initialized with a
                // different key, and -1 on failure. Reusing the same key only marks the manager
                // connected and skips a second init.
                val issue = ImManager.lastSessionId
                if (issue != null && issue != arg3) {
                    (arg1 as RetryCallback).onFailure(-3)
                    return Unit
                }
                if (issue == arg3) {
                    (arg2 as ImManager).connected.set(true)
                    (arg1 as RetryCallback).onFailure(0)
                    return Unit
                }
                if ((arg2 as ImManager).connected.get()) {
                    (arg1 as RetryCallback).onFailure(0)
                    return Unit
                }
                try {
                    // Checked again under the shared lock before initializing
                    synchronized(ImManager.lock) {
                        val currentIssue = ImManager.lastSessionId
                        if (currentIssue != null && currentIssue != arg3) {
                            (arg1 as RetryCallback).onFailure(-3)
                            return@synchronized
                        }
                        if ((arg2 as ImManager).connected.get()) {
                            (arg1 as RetryCallback).onFailure(0)
                            return@synchronized
                        }
                        val appKey = arg3 as String
                        val options = ChatOptions()
                        options.setAppKey(appKey)
                        // Automatic login is off, so login happens only when it is requested
                        // explicitly.
                        options.setAutoLogin(false)
                        options.setUseAgoraChatDomain(true)
                        ChatClient.getInstance().init(arg2.context, options)
                        ChatClient.getInstance().setDebugMode(false)
                        // lastSessionId is updated only after init returns. If init throws, the
                        // value is unchanged and -1 is reported.
                        ImManager.lastSessionId = appKey
                        arg2.connected.set(true)
                        ImManager.logInfo("ChatClient initialized")
                        (arg1 as RetryCallback).onFailure(0)
                    }
                } catch (throwable: Throwable) {
                    ImManager.logError("ChatClient init failed", throwable)
                    throwable.message
                    (arg1 as RetryCallback).onFailure(-1)
                }
                return Unit
            }
            1 -> {
                val callback = arg1 as JoinCallback
                try {
                    // Exceptions thrown synchronously by joinChatRoom become -1. Otherwise the
                    // outcome reaches the callback through the wrapper passed here.
                    ChatClient.getInstance().chatroomManager().joinChatRoom(arg3 as String, ChatRoomJoinCallback(callback, 8))
                } catch (throwable: Throwable) {
                    ImManager.logError("joinChatRoom throw", throwable)
                    throwable.message
                    callback.onResult(-1)
                }
                return Unit
            }
            2 -> {
                val udfCerts = (arg1 as R3.e_2).b
                var certs = arg2 as List<Certificate>
                // When the pinner's b is non-null, the list is replaced by the result of i for
                // this hostname.
                if (udfCerts != null) {
                    certs = udfCerts.i(arg3 as String, certs)
                }
                val output = ArrayList<X509Certificate>(certs.size)
                // Each certificate is cast to X509Certificate. Any other type throws
                // ClassCastException.
                for (cert in certs) {
                    output.add(cert as X509Certificate)
                }
                return output
            }
            3 -> {
                // This kind requires b to be set. The !! throws NullPointerException if it is
                // null.
                val udfCerts = (arg3 as R3.e_2).b!!
                val certs = (arg1 as R3.n_2).a()
                val hostname = (arg2 as R3.a_2).h.d
                return udfCerts.i(hostname, certs)
            }
            else -> {
                (arg3 as androidx.fragment.app.m_2).f.c(arg1 as ViewGroup, arg2)
                return Unit
            }
        }
    }
}
