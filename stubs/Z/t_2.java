// Stand-in for media3's MediaItem.LiveConfiguration.Builder (obfuscated name; media3 is not served
// here): default live settings.
package Z;

public final class t_2 {
}
