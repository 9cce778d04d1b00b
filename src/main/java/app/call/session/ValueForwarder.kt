/*
 * Kind 0 calls the given function with the stored target. Any other kind reads the array element
 * at the given index and converts it with ValueConverter.
 */
package app.call.session

import app.bridge.ValueConverter
import java.lang.reflect.Array

class ValueForwarder(private val target: Any?, private val kind: Int) : (Any?) -> Any? {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(value: Any?): Any? = when (kind) {
        0 -> {
            (value as (Any?) -> Any?).invoke(target)
            Unit
        }
        else -> ValueConverter.convert(Array.get(target, (value as Number).toInt()))
    }
}
