// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package z1

/** A web resource error as the webview plugin passes it on. */
class g_2(val errorCode: Int, val description: String)
