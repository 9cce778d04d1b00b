package app.bridge

import app.call.session.ConnectionState
import app.call.session.ImManager

/**
 * The bridge side of one IM output stream, bound to the binding and runtime generation it was
 * made for: kind 0 room messages ("im_message"), kind 1 private messages ("im_private_message"),
 * kind 2 state snapshots ("im_state").
 */
class ImSyncCallback(
    private val binding: BridgeBinding,
    private val generation: Long,
    private val im: ImManager,
    private val kind: Int
) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? {
        when (kind) {
            0 -> SdkRuntime.dispatchEvent(binding, generation, im, "im_message", value as Map<String, Any?>)
            1 -> SdkRuntime.dispatchEvent(binding, generation, im, "im_private_message", value as Map<String, Any?>)
            else -> SdkRuntime.dispatchEvent(binding, generation, im, "im_state", SdkRuntime.toMap(value as ConnectionState))
        }
        return Unit
    }
}
