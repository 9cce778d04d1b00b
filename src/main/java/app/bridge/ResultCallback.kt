/*
 * Adapts a boolean outcome to a BridgeCallback. True gives code 0 and success. False gives -1 with
 * room_entry_cancelled in mode 0, or presentation_failed in any other mode, which also adds an
 * accepted flag.
 */
package app.bridge

import app.live.fallback.BridgeCallback
import org.json.JSONObject

class ResultCallback(
    private val callback: BridgeCallback,
    private val mode: Int
) : (Boolean) -> Unit {

    override fun invoke(accepted: Boolean) {
        when (mode) {
            0 -> callback(
                if (accepted) 0 else -1,
                if (accepted) "success" else "room_entry_cancelled",
                null
            )

            else -> callback(
                if (accepted) 0 else -1,
                if (accepted) "success" else "presentation_failed",
                JSONObject().put("accepted", accepted)
            )
        }
    }
}
