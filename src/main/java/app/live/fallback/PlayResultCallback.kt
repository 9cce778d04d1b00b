package app.live.fallback

import org.json.JSONObject

/** Answers gift_play once the play was queued (true) or failed (false). */
class PlayResultCallback(
    private val callback: BridgeCallback,
    private val count: Int,
) : (Boolean) -> Unit {
    override fun invoke(ok: Boolean) {
        if (ok) {
            callback(0, "success", JSONObject().put("count", count))
        } else {
            callback(500, "gift play failed", null)
        }
    }
}
