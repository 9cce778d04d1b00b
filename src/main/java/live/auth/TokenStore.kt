/*
 * Persists login tokens, profile fields and chat credentials in one private SharedPreferences
 * file, and each property reads or writes its own key on every access rather than caching. Unset
 * strings read back as "" and unset numbers as 0, while JSON values are stored as text and read
 * back as null when missing or unreadable. Single-field setters write in the background with
 * apply, but saveChatCredentials writes its four keys in one committed edit.
 */
package live.auth

import android.content.Context
import org.json.JSONObject
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The login tokens, the user's profile and the chat credentials, kept in the SharedPreferences
 * "live_sdk_token_store" (which the plugin clears).
 */
class TokenStore(context: Context) {
    private val prefs = context.getSharedPreferences("live_sdk_token_store", Context.MODE_PRIVATE)

    var session: JSONObject? by JsonPref("session")
    var profile: JSONObject? by JsonPref("profile")
    /** Epoch ms after which accessToken is stale; 0 when unknown. */
    var expiresAt: Long
        get() = prefs.getLong("expires_at", 0L)
        set(value) = prefs.edit().putLong("expires_at", value).apply()
    var accessToken: String by StringPref("access_token")
    var refreshToken: String by StringPref("refresh_token")
    var openId: String by StringPref("open_id")
    var userId: String by StringPref("user_id")
    var level: Int
        get() = prefs.getInt("level", 0)
        set(value) = prefs.edit().putInt("level", value).apply()
    var nickname: String by StringPref("nickname")
    /** The RTC app id the login reply names. */
    var agoraAppId: String by StringPref("agora_app_id")
    val chatAppKey: String get() = prefs.getString("chat_app_key", "").orEmpty()
    val chatUserId: String get() = prefs.getString("chat_user_id", "").orEmpty()
    val chatToken: String get() = prefs.getString("chat_token", "").orEmpty()
    val chatExpiresAt: Long get() = prefs.getLong("chat_expires_at", 0L)

    /** Stores complete chat credentials; false (and nothing stored) when a part is blank. */
    fun saveChatCredentials(expireAt: Long, appKey: String, userId: String, token: String): Boolean {
        // All three text parts must be non-blank, and a rejected call leaves the earlier
        // credentials untouched.
        if (appKey.isBlank() || userId.isBlank() || token.isBlank()) return false
        // commit writes synchronously, so the returned flag tells whether the write succeeded.
        return prefs.edit()
            .putLong("chat_expires_at", expireAt)
            .putString("chat_app_key", appKey)
            .putString("chat_user_id", userId)
            .putString("chat_token", token)
            .commit()
    }

    private inner class StringPref(private val key: String) : ReadWriteProperty<TokenStore, String> {
        /**
         * orEmpty keeps the result non-null even if the stored value is null.
         */
        override fun getValue(thisRef: TokenStore, property: KProperty<*>): String = prefs.getString(key, "").orEmpty()
        override fun setValue(thisRef: TokenStore, property: KProperty<*>, value: String) = prefs.edit().putString(key, value).apply()
    }

    private inner class JsonPref(private val key: String) : ReadWriteProperty<TokenStore, JSONObject?> {
        override fun getValue(thisRef: TokenStore, property: KProperty<*>): JSONObject? =
            prefs.getString(key, null)?.let { runCatching { JSONObject(it) }.getOrNull() }
        override fun setValue(thisRef: TokenStore, property: KProperty<*>, value: JSONObject?) =
            prefs.edit().putString(key, value?.toString()).apply()
    }
}
