/*
 * Implements a two-argument callback whose meaning depends on kind. Kind 0 records a probe result:
 * it puts the response revision for each host into the target map and the response itself into the
 * context map. Any other kind turns a domain and an error message into a BridgeCallback reply.
 */
package app.domain

import app.bridge.BridgeDispatcher
import app.bridge.SdkRuntime
import app.bridge.chatPreview
import app.live.fallback.BridgeCallback
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class DomainCallback(private val kind: Int, private val target: Any, private val context: Any?) : (Any?, Any?) -> Unit {
    override fun invoke(p1: Any?, p2: Any?) {
        when (kind) {
            0 -> {
                val key = p1 as String
                // A null entry is still recorded, as revision -1, so the host is marked as tried
                // but nothing is cached.
                val entry = p2 as ClientDomainsResponse?
                val version = entry?.revision ?: -1L
                (target as java.util.concurrent.ConcurrentHashMap<String, Long>)[key] = version
                if (entry != null) {
                    (context as java.util.concurrent.ConcurrentHashMap<String, ClientDomainsResponse>)[key] = entry
                }
            }
            else -> {
                val domain = p1 as String?
                val message = p2 as String?
                val fallback = target as BridgeCallback
                // The message is checked before the domain, so an error wins even when a domain is
                // given. Code 40001 is used only for the exact text "permission_denied".
                when {
                    message == "permission_denied" -> fallback(40001, "permission denied", null)
                    !message.isNullOrBlank() -> fallback(500, message, null)
                    domain.isNullOrBlank() -> fallback(
                        0,
                        "success",
                        JSONObject().put("path", "").put("url", "").put("preview", ""),
                    )
                    else -> (context as BridgeDispatcher).run {
                        // chatPreview runs on IO, so invoke returns before it completes.
                        SdkRuntime.mainScope.launch(Dispatchers.IO) { chatPreview(domain, fallback) }
                    }
                }
            }
        }
    }
}
