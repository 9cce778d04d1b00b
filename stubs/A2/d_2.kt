// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package A2

import a3.f_2

/**
 * A message channel of the webview plugin. `T` sends a message to Dart; the embedding stand-in
 * runs no Dart, so nobody answers and the reply is null.
 */
class d_2(private val messenger: f_2, private val name: String, private val codec: Any?, private val taskQueue: Any?) {
    fun T(message: Any?, reply: (Any?) -> Unit) {
        reply(null)
    }
}
