// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package webview.handlers

/** Hands the reply of a channel message to its callback. */
class I_2(private val callback: (Any?) -> Unit, private val kind: Int) : (Any?) -> Unit {
    override fun invoke(reply: Any?) = callback(reply)
}
