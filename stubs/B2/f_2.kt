// Stand-in for the image-compress Flutter plugin's internals (obfuscated name; only a dead kind of TaskRunner uses it).
package B2

/** Answers a wrapped method-channel result with an error. */
class f_2(private val result: Z2.j, private val code: String, private val message: String, private val kind: Int) : Runnable {
    override fun run() = result.error(code, message, null)
}
