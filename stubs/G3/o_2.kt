// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package G3

/** The reply of a webview callback sent to Dart; nothing is done with it. */
class o_2(private val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) {}
}
