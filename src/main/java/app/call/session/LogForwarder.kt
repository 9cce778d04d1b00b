/*
 * Sends a log line to the ImManager info log for kind 0, or to FeedAcceptTrace's RTC log for any
 * other kind.
 */
package app.call.session

import com.zb.live.sdk.feed.FeedAcceptTrace

class LogForwarder(private val receiver: Any, private val kind: Int) : (String) -> Unit {
    override fun invoke(message: String) {
        when (kind) {
            0 -> ImManager.logInfo(message)
            else -> (receiver as FeedAcceptTrace).logRtc(message)
        }
    }
}
