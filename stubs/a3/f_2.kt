// Stand-in for the webview_flutter plugin's pigeon internals (not served here; only dead kinds of TaskRunner use them).
package a3

import io.flutter.plugin.common.BinaryMessenger

/** The messenger the webview plugin's registrar sends through. */
class f_2(val messenger: BinaryMessenger)
