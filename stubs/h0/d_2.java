// Stand-in for media3's DefaultAnalyticsCollector (obfuscated name; media3 is not served here): it
// collects nothing; r is the handler it releases on.
package h0;

public final class d_2 {
    public final c0.s r;

    public d_2(c0.s handler) {
        this.r = handler;
    }
}
