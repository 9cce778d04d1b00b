// Stand-in for a Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package w0

/** A plugin method call. */
class z_2(val method: String, val arguments: Any?)
