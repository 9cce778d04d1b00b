// Stand-in for media3's DefaultAnalyticsCollector (media3 is not served here): it collects nothing;
// handler is the handler it releases on.
package androidx.media3.exoplayer.analytics;

public final class DefaultAnalyticsCollector {
    public final androidx.media3.common.util.HandlerWrapper handler;

    public DefaultAnalyticsCollector(androidx.media3.common.util.HandlerWrapper handler) {
        this.handler = handler;
    }
}
