// Stand-in for media3's BandwidthMeter (obfuscated name; media3 is not served here).
package A0;

public interface d_2 {
}
