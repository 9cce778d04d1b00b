package app.entry

import app.live.fallback.BridgeCallback

/** The room-entry guard's answer: accepted runs the entry, otherwise the page hears it was cancelled. */
class EntryResultLambda(
    private val kind: Int,
    private val action: () -> Unit,
    private val callback: BridgeCallback,
) : (Boolean) -> Unit {
    override fun invoke(accepted: Boolean) {
        if (accepted) action() else callback(-1, "room_entry_cancelled", null)
    }
}
