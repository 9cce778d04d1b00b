package app.util

import android.util.Log

/** Logs a warning with the value appended to the message. */
object LogUtil {
    fun warn(value: Int, message: String, tag: String) {
        Log.w(tag, message + value)
    }
}
