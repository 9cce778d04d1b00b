// Stand-in for media3's MediaItem.ClippingProperties (obfuscated name; media3 is not served here):
// no clipping is applied.
package Z;

public final class s {
    public s(E0.u_2 builder) {
    }
}
