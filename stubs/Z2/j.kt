// Stand-in for the Flutter method-result wrapper (obfuscated name; only dead kinds of TaskRunner use it).
package Z2

import io.flutter.plugin.common.MethodChannel

/** Wraps a method-channel result `b` and reports an error to it. */
class j(val b: Any?) {
    fun error(code: String, message: String, details: Any?) {
        (b as? MethodChannel.Result)?.error(code, message, details)
    }
}
