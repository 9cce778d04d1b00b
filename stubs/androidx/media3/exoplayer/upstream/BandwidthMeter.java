// Stand-in for media3's BandwidthMeter (media3 is not served here).
package androidx.media3.exoplayer.upstream;

public interface BandwidthMeter {
}
