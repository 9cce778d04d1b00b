// Stand-in for the image-compress Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package a3

/** A method call: `a(key)` reads one argument, or null when it is absent. */
class o_2(private val arguments: Map<String, Any?>) {
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = arguments[key] as T?
}
