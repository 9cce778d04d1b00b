// Stand-in for media3's MediaItem.LiveConfiguration (obfuscated name; media3 is not served here):
// default live settings.
package Z;

public final class u_2 {
    public u_2(t_2 builder) {
    }
}
