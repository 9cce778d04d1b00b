// Stand-in for a Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package t0

/** A plugin's method channel. */
class g_2(val name: String)
