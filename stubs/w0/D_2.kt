// Stand-in for a Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package w0

import t0.g_2

/** A plugin call handler; the calls it gets here need no answer. */
class D_2 {
    fun j(field: Any?, call: z_2, channel: g_2) {}
}
