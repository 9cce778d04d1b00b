/*
 * Builds analytics event maps from identity fields plus caller fields and logs them only when the
 * config is debuggable.
 */
package app.metrics

import android.content.Context
import android.os.Build
import app.logging.LiveLog
import com.zb.live.sdk.LiveConfig
import java.util.UUID
import kotlin.random.Random

class MetricsTracker internal constructor(
    context: Context,
    val config: LiveConfig,
) {
    private val preferences = context.applicationContext.getSharedPreferences("live_sdk_metrics", Context.MODE_PRIVATE)

    @Volatile
    var userId: String = ""

    @Volatile
    var appId: String = config.appId

    /**
     * Twelve random base-36 digits, each 0-9 or a-z, after s_, new for each tracker instance.
     */
    @Volatile
    var sessionId: String = "s_" + (0 until 12).joinToString("") { Random.Default.nextInt(36).toString(36) }

    @Volatile
    var deviceId: String = preferences.getString(KEY_DEVICE_ID, null)
        ?: UUID.randomUUID().toString().replace("-", "").also {
            preferences.edit().putString(KEY_DEVICE_ID, it).apply()
        }

    fun track(name: String, fields: Map<String, Any?>) {
        if (name.isBlank()) return
        val event = LinkedHashMap<String, Any?>()
        event["platform"] = "android"
        event["event_time"] = System.currentTimeMillis()
        event["device"] = deviceId
        event["app_ver"] = "live-sdk"
        event["session_id"] = sessionId
        event["user_id"] = userId
        // Fall back to the configured app id when none has been set.
        event["merchant_id"] = appId.let { if (it.isBlank()) config.appId else it }
        event["os_ver"] = Build.VERSION.RELEASE.orEmpty()

        // Caller fields go in after the defaults, so a field such as user_id replaces the default.
        event.putAll(fields)
        // Keys are copied into a list before removal, so the map is not changed while its key set
        // is iterated.
        event.keys.filter { event[it] == null }.forEach { event.remove(it) }

        if (config.debuggable) {
            LiveLog.info("Metrics", "track $name $event")
        }
    }

    private companion object {
        private const val KEY_DEVICE_ID = "device_id"
    }
}
