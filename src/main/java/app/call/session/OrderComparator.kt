/*
 * Compares in one of two modes picked by kind. Kind 0 orders chat messages with a
 * MessageComparator and breaks ties by message id. Any other kind orders string keys by their
 * Boolean value in a map.
 */
package app.call.session

import io.agora.chat.ChatMessage

class OrderComparator(
    private val arg: Any,
    private val kind: Int,
) : Comparator<Any> {
    override fun compare(lhs: Any?, rhs: Any?): Int {
        return when (kind) {
            0 -> {
                val chatComparator = arg as MessageComparator
                val base = chatComparator.compare(lhs, rhs)
                // A null msgId compares as an empty string, so two messages without ids tie.
                if (base != 0) base
                else compareValues((lhs as ChatMessage).msgId ?: "", (rhs as ChatMessage).msgId ?: "")
            }
            else -> {
                val permissions = arg as LinkedHashMap<String, Boolean>
                // With {a=true, b=false}, the order is a, then any absent key such as c, then b.
                val lhsOrder = when (permissions[lhs as String]) {
                    true -> 0
                    null -> 1
                    false -> 2
                }
                val rhsOrder = when (permissions[rhs as String]) {
                    true -> 0
                    null -> 1
                    false -> 2
                }
                compareValues(lhsOrder, rhsOrder)
            }
        }
    }
}
