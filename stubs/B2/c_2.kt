// Stand-in for the image-compress Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package B2

import io.flutter.plugin.common.MethodChannel

/** Answers a wrapped method-channel result with a value. */
class c_2(private val kind: Int, private val result: Z2.j, private val value: Any?) : Runnable {
    override fun run() {
        (result.b as? MethodChannel.Result)?.success(value)
    }
}
