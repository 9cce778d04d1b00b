package app.call.session

import android.view.ViewGroup
import io.agora.chat.ChatClient
import io.agora.chat.ChatOptions
import okhttp3.Address
import okhttp3.Handshake
import java.security.cert.Certificate
import java.security.cert.X509Certificate

class ClientInitTask(
    private val arg1: Any?,
    private val arg2: Any?,
    private val arg3: Any?,
    private val kind: Int,
) : () -> Any? {

    /**
     * roomId becomes arg1, callback becomes arg2 and manager becomes arg3.
     */
    constructor(roomId: String, manager: ImManager, callback: JoinCallback) : this(roomId, callback, manager, 1)
    /**
     * hostname becomes arg1, pinner becomes arg2 and the certificate list becomes arg3.
     */
    constructor(pinner: R3.e_2, trustedCerts: List<*>, hostname: String) : this(hostname, pinner, trustedCerts, 2)

    override fun invoke(): Any? {
        when (kind) {
            0 -> {
                // Result codes are 0 for ready, -3 when the client was already initialized with a
                // different key, and -1 on failure. Reusing the same key only marks the client
                // initialized and skips a second init.
                val initializedKey = ImManager.initializedAppKey
                if (initializedKey != null && initializedKey != arg1) {
                    (arg2 as RetryCallback).onResult(-3)
                    return Unit
                }
                if (initializedKey == arg1) {
                    (arg3 as ImManager).clientInitialized.set(true)
                    (arg2 as RetryCallback).onResult(0)
                    return Unit
                }
                if ((arg3 as ImManager).clientInitialized.get()) {
                    (arg2 as RetryCallback).onResult(0)
                    return Unit
                }
                try {
                    // Checked again under the shared lock before initializing
                    synchronized(ImManager.lock) {
                        val currentKey = ImManager.initializedAppKey
                        if (currentKey != null && currentKey != arg1) {
                            (arg2 as RetryCallback).onResult(-3)
                            return@synchronized
                        }
                        if ((arg3 as ImManager).clientInitialized.get()) {
                            (arg2 as RetryCallback).onResult(0)
                            return@synchronized
                        }
                        val appKey = arg1 as String
                        val options = ChatOptions()
                        options.setAppKey(appKey)
                        // Automatic login is off, so login happens only when it is requested
                        // explicitly.
                        options.setAutoLogin(false)
                        options.setUseAgoraChatDomain(true)
                        ChatClient.getInstance().init(arg3.context, options)
                        ChatClient.getInstance().setDebugMode(false)
                        // initializedAppKey is updated only after init returns. If init throws, the
                        // value is unchanged and -1 is reported.
                        ImManager.initializedAppKey = appKey
                        arg3.clientInitialized.set(true)
                        ImManager.logInfo("ChatClient initialized")
                        (arg2 as RetryCallback).onResult(0)
                    }
                } catch (throwable: Throwable) {
                    ImManager.logError("ChatClient init failed", throwable)
                    (arg2 as RetryCallback).onResult(-1)
                }
                return Unit
            }
            1 -> {
                val callback = arg2 as JoinCallback
                try {
                    // Exceptions thrown synchronously by joinChatRoom become -1. Otherwise the
                    // outcome reaches the callback through the wrapper passed here.
                    ChatClient.getInstance().chatroomManager().joinChatRoom(arg1 as String, ChatRoomJoinCallback(callback, 8))
                } catch (throwable: Throwable) {
                    ImManager.logError("joinChatRoom throw", throwable)
                    callback.onResult(-1)
                }
                return Unit
            }
            2 -> {
                val udfCerts = (arg2 as R3.e_2).certificateChainCleaner
                var certs = arg3 as List<Certificate>
                // When the pinner's certificateChainCleaner is non-null, the list is replaced by
                // the result of clean for this hostname.
                if (udfCerts != null) {
                    certs = udfCerts.clean(certs, arg1 as String)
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
                // This kind requires certificateChainCleaner to be set. The !! throws
                // NullPointerException if it is null.
                val udfCerts = (arg1 as R3.e_2).certificateChainCleaner!!
                val certs = (arg2 as Handshake).peerCertificates
                val hostname = (arg3 as Address).url.host
                return udfCerts.clean(certs, hostname)
            }
            else -> {
                (arg1 as androidx.fragment.app.m_2).f.c(arg2 as ViewGroup, arg3)
                return Unit
            }
        }
    }
}
