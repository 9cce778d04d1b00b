/*
 * Function object that toLogString passes to joinToString: mode 0 formats a single value, and any
 * other mode formats a map entry as key=value.
 */
package app.logging

import app.logging.LiveLog.toLogString

/** mode 0：格式化单个值；其他：把 Map 条目格式化为 key=value。 */
class FormatFunction(
    private val mode: Int
) : (Any?) -> String {
    override fun invoke(value: Any?): String {
        when (mode) {
            0 -> return value.toLogString()
            else -> {
                val entry = value as Map.Entry<*, *>
                // A null key prints as empty text, while a null value prints as null.
                return "${entry.key?.toString().orEmpty()}=${entry.value.toLogString()}"
            }
        }
    }

    companion object {
        val VALUE_FORMATTER = FormatFunction(0)
        val ENTRY_FORMATTER = FormatFunction(1)
    }
}
