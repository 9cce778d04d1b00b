// Stand-in for media3's DefaultAnalyticsCollector (media3 is not served here): it collects nothing;
// handler is the handler it releases on.
package androidx.media3.exoplayer.analytics;

public final class DefaultAnalyticsCollector {
    public final c0.s handler;

    public DefaultAnalyticsCollector(c0.s handler) {
        this.handler = handler;
    }
}
