package app.system

import android.content.Context

/**
 * Host capabilities the bridge uses: the context for the clipboard and external links, the pay
 * page opener, and the image picker the container installs (it answers (path, errorMessage)).
 */
class SystemService(
    val context: Context,
    val openPayPage: (String) -> Unit,
) {
    @Volatile
    var imagePicker: (((Any?, Any?) -> Unit) -> Unit)? = null
}
