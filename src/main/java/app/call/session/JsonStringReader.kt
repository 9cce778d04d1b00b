/*
 * Exposes one JSON object as a key-to-string lookup; optString gives empty text for missing keys.
 */
package app.call.session

import org.json.JSONObject

class JsonStringReader(private val json: JSONObject) : (String) -> String {
    override fun invoke(key: String): String = json.optString(key)
}
