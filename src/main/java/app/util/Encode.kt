package app.util

import org.json.JSONObject

/** The object as a JSON literal safe to paste into a script (U+2028/U+2029 end lines in JS). */
fun JSONObject.encode(): String =
    toString().replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
