package app.enums

import common.Utils
import java.io.Serializable

/**
 * Serialized form of an enum entries list: only the enum class is stored, and on deserialization
 * it resolves back to the entries of that class.
 */
class EnumEntriesSerialized(entries: Array<out Enum<*>>) : Serializable {
    /**
     * The array's element type is the enum class, so only that class is written.
     */
    @JvmField val enumClass: Class<*> = entries.javaClass.componentType!!

    /**
     * Deserialization yields the entries list rebuilt from the class's current constants.
     */
    @Suppress("UNCHECKED_CAST")
    private fun readResolve(): Any = Utils.entriesOf(enumClass.enumConstants as Array<Enum<*>>)

    companion object {
        private const val serialVersionUID: Long = 0L
    }
}
