// Stand-in for a Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package l0

/** Holds the field handed to a plugin call. */
class d_2(val a: Any?)
