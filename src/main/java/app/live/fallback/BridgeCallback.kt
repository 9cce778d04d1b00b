package app.live.fallback

import com.zb.live.web.LiveBridge
import org.json.JSONObject

/** Answers one bridge message: the reply goes back to the page under its callbackId. */
class BridgeCallback internal constructor(
    private val bridge: LiveBridge,
    private val callbackId: String,
) : (Int, String, JSONObject?) -> Unit {
    override fun invoke(code: Int, message: String, data: JSONObject?) {
        bridge.respond(callbackId, code, message, data)
    }
}
