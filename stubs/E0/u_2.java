// Stand-in for media3's MediaItem.ClippingConfiguration.Builder (obfuscated name; media3 is not
// served here): no clipping.
package E0;

public final class u_2 {
}
